/*
 * Builds a saved map place column by column through the setters and writes it to the SavedPin
 * table. The setters only fill the values, so save must come after them.
 */
package com.bridania.master.model;

import android.database.sqlite.SQLiteDatabase;

import com.bridania.master.database.Database;

/**
 * A place the user saved on a map: a row of SavedPin.
 */
public class SavedPin extends TableRow {

    public long getId() {
        return mValues.getAsLong("SavedPinId");
    }

    public void setId(long id) {
        mValues.put("SavedPinId", id);
    }

    public void setName(String name) {
        mValues.put("Name", name);
    }

    public void setMapId(long mapId) {
        mValues.put("MapId", mapId);
    }

    public void setMapPinCategoryId(long mapPinCategoryId) {
        mValues.put("MapPinCategoryId", mapPinCategoryId);
    }

    public void setLatitude(double latitude) {
        mValues.put("Latitude", latitude);
    }

    public void setLongitude(double longitude) {
        mValues.put("Longitude", longitude);
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes with a stored row's unique key replaces that row
     * instead of failing the insert.
     */
    public void save(Database database) {
        database.insertWithOnConflict("SavedPin", mValues, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
