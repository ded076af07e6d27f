/*
 * Read-only view of a Maps row through TableRow's values. As a Model, it is what ModelCore returns
 * for a MAP request by id.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;

/**
 * A festival map: a row of Maps.
 */
public class Map extends TableRow implements Model {

    public Map(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        return mValues.getAsLong("MapId");
    }

    /**
     * 0 when the map has no saved-pin category.
     */
    public long getSavedPinCategoryId() {
        return mValues.getAsLong("SavedPinCategoryId");
    }

    public String getDisplayName() {
        return mValues.getAsString("DisplayName");
    }

    public String getStyleUrl() {
        return mValues.getAsString("StyleUrl");
    }

    public String getKmlUrl() {
        return mValues.getAsString("KmlUrl");
    }

    public boolean isLocationSharingEnabled() {
        // Stored as an INTEGER; only 1 counts as enabled. The column is NOT NULL DEFAULT 0, so a
        // stored row always has a value to unbox.
        return mValues.getAsInteger("LocationSharingEnabled") == 1;
    }
}
