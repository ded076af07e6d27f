/*
 * Stand-in for Facebook sign-in and its friends list, a sign-in service that is not rebuilt here.
 * It is in-process and empty by default: a run or test registers the device's Facebook account
 * and that account's friends; signing in then gives a token for it.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Facebook {

    public interface LoginCallback {
        void onSuccess(String accessToken);

        void onCancel();

        void onError(Exception error);
    }

    private static String sUserId;
    private static final Map<String, String> sFriends = new LinkedHashMap<>();
    private static String sAccessToken;

    private Facebook() {
    }

    /**
     * Makes the account the device's Facebook account, with no friends, signed out.
     */
    public static synchronized void registerAccount(String userId) {
        sUserId = userId;
        sFriends.clear();
        sAccessToken = null;
    }

    public static synchronized void addFriend(String id, String name) {
        sFriends.put(id, name);
    }

    public static synchronized void logIn(LoginCallback callback) {
        if (sUserId == null) {
            callback.onError(new IllegalStateException("No Facebook account on this device"));
        } else {
            sAccessToken = "token-" + sUserId;
            callback.onSuccess(sAccessToken);
        }
    }

    /**
     * Null while signed out.
     */
    public static synchronized String getAccessToken() {
        return sAccessToken;
    }

    /**
     * The signed-in account's friends as a JSON array of {"id", "name"} objects.
     */
    public static synchronized String getFriends(String accessToken) throws IOException, JSONException {
        if (accessToken == null || !accessToken.equals(sAccessToken)) {
            throw new IOException("Invalid access token");
        }
        JSONArray friends = new JSONArray();
        for (Map.Entry<String, String> friend : sFriends.entrySet()) {
            friends.put(new JSONObject().put("id", friend.getKey()).put("name", friend.getValue()));
        }
        return friends.toString();
    }
}
