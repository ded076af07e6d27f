package com.bridania.master.facebook;

import com.facebook.Facebook;

public final class FacebookUtil {

    private FacebookUtil() {
    }

    /**
     * Null while the user is not signed in with Facebook.
     */
    public static String getAccessToken() {
        return Facebook.getAccessToken();
    }
}
