/*
 * One row of the FacebookFriendLocation table, held in TableRow's mValues under the column names.
 * Each getter and setter reads or writes one of those keys. The public no-argument constructor
 * builds a row to insert. The package-private cursor constructor reads a stored row, as
 * ModelQueries does.
 */
package com.bridania.master.model;

import android.database.Cursor;

/**
 * Where a Facebook friend last shared their location: a row of FacebookFriendLocation, kept for
 * use offline.
 */
public class FacebookFriendLocation extends TableRow {

    public FacebookFriendLocation() {
    }

    FacebookFriendLocation(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        // getAsLong returns null for a missing key, and unboxing that null to long throws
        // NullPointerException. For example, calling getId on a new object before setId throws.
        return mValues.getAsLong("Id");
    }

    public void setId(long id) {
        mValues.put("Id", id);
    }

    public void setFacebookId(String facebookId) {
        mValues.put("FacebookId", facebookId);
    }

    public String getName() {
        return mValues.getAsString("Name");
    }

    public void setName(String name) {
        mValues.put("Name", name);
    }

    public String getProfileUrl() {
        return mValues.getAsString("ProfileUrl");
    }

    public void setProfileUrl(String profileUrl) {
        mValues.put("ProfileUrl", profileUrl);
    }

    public double getLatitude() {
        // Throws the same way as getId when Latitude was never set.
        return mValues.getAsDouble("Latitude");
    }

    public void setLatitude(double latitude) {
        mValues.put("Latitude", latitude);
    }

    public double getLongitude() {
        return mValues.getAsDouble("Longitude");
    }

    public void setLongitude(double longitude) {
        mValues.put("Longitude", longitude);
    }

    /**
     * Epoch milliseconds.
     */
    public long getUpdatedAt() {
        // Throws the same way when UpdatedAt is absent.
        return mValues.getAsLong("UpdatedAt");
    }

    public void setUpdatedAt(long updatedAt) {
        mValues.put("UpdatedAt", updatedAt);
    }
}
