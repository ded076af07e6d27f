package com.bridania.master.sharing;

/**
 * The last location a user shared. updatedAt is in epoch milliseconds.
 */
public class LocationShare {

    public final String facebook_id;
    public final double latitude;
    public final double longitude;
    public final long updatedAt;

    LocationShare(String facebookId, double latitude, double longitude, long updatedAt) {
        this.facebook_id = facebookId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.updatedAt = updatedAt;
    }
}
