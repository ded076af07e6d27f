/*
 * Turns the friends JSON that the Facebook SDK returns for the current access token into
 * FacebookFriend objects.
 */
package com.bridania.master.facebook.sharing;

import com.bridania.master.facebook.FacebookUtil;
import com.facebook.Facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class FacebookShareUtil {

    private FacebookShareUtil() {
    }

    /**
     * The signed-in user's friends, or null when they cannot be had.
     */
    public static List<FacebookFriend> retrieveFacebookFriends() {
        try {
            // Any exception, such as malformed JSON or a friend missing its "id" or "name" key,
            // ends in the catch. The caller then gets null rather than a partial list, while an
            // empty JSON array gives an empty list.
            JSONArray friends = new JSONArray(Facebook.getFriends(FacebookUtil.getAccessToken()));
            List<FacebookFriend> list = new ArrayList<>();
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.getJSONObject(i);
                list.add(new FacebookFriend(friend.getString("id"), friend.getString("name")));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
