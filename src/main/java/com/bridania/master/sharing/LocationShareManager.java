/*
 * Reads and flips the user's sharing flag through the global preferences. It turns a list of
 * friends into their shared locations by sending the friends' ids to LocationShareServer and
 * parsing the JSON reply.
 */
package com.bridania.master.sharing;

import com.bridania.locationshare.LocationShareServer;
import com.bridania.master.facebook.sharing.FacebookFriend;
import com.bridania.master.preferences.PreferencesFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's location sharing, kept in the global preferences, and friends' shared locations,
 * asked of the location-share server.
 */
public final class LocationShareManager {

    private LocationShareManager() {
    }

    public static boolean isSharingLocation() {
        return PreferencesFactory.getGlobalPreferences().isSharingLocation();
    }

    public static void toggleLocationSharing() {
        // Each call writes the opposite of the stored value, so the default false becomes true on
        // the first call.
        PreferencesFactory.getGlobalPreferences().setSharingLocation(!isSharingLocation());
    }

    /**
     * The locations that those of the friends who share them have shared.
     */
    public static List<LocationShare> retrieveFriendsLocationsByFriends(List<FacebookFriend> friends) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (FacebookFriend friend : friends) {
            ids.add(friend.id);
        }
        // The reply must be a JSON array of objects with facebook_id, latitude, longitude and
        // updatedAt. A missing key, or a value that cannot be read as that type, throws
        // JSONException.
        JSONArray locations = new JSONArray(LocationShareServer.getLocations(ids));
        List<LocationShare> shares = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            shares.add(new LocationShare(location.getString("facebook_id"), location.getDouble("latitude"),
                    location.getDouble("longitude"), location.getLong("updatedAt")));
        }
        return shares;
    }
}
