/*
 * Wraps one Parking row, built from JSON text or from a cursor's current row, and reads its id,
 * name and status from those column values.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;

import org.json.JSONException;

/**
 * A parking lot: a row of Parking.
 */
public class Parking extends TableRow implements Model {

    public Parking(String json) throws JSONException {
        super(json);
    }

    public Parking(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        // A row without ParkingId makes this unboxing throw.
        return mValues.getAsLong("ParkingId");
    }

    public String getName() {
        return mValues.getAsString("ParkingName");
    }

    public String getStatus() {
        return mValues.getAsString("ParkingStatus");
    }
}
