package com.bridania.master.facebook.sharing;

/**
 * A Facebook friend of the signed-in user.
 */
public class FacebookFriend {

    public final String id;
    public final String name;

    public FacebookFriend(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
