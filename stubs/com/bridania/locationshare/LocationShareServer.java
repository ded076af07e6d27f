/*
 * Stand-in for the location-share server, a server of the app's maker that is not served. It is
 * in-process and empty by default: a run or test records the locations that users share, and the
 * app asks it for those of the Facebook ids it names.
 */
package com.bridania.locationshare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocationShareServer {

    private static final Map<String, JSONObject> sLocations = new LinkedHashMap<>();

    private LocationShareServer() {
    }

    /**
     * Records the last location a user shared; updatedAt is in epoch milliseconds.
     */
    public static synchronized void shareLocation(String facebookId, double latitude, double longitude, long updatedAt)
            throws JSONException {
        sLocations.put(facebookId, new JSONObject().put("facebook_id", facebookId).put("latitude", latitude)
                .put("longitude", longitude).put("updatedAt", updatedAt));
    }

    /**
     * The shared locations of those of the ids that share, as a JSON array.
     */
    public static synchronized String getLocations(Collection<String> facebookIds) {
        JSONArray locations = new JSONArray();
        for (String facebookId : facebookIds) {
            if (sLocations.containsKey(facebookId)) {
                locations.put(sLocations.get(facebookId));
            }
        }
        return locations.toString();
    }
}
