package com.bridania.master.model;

import org.json.JSONException;

/**
 * A kind of parking lot, with the colour its pins are tinted: a row of ParkingTypes.
 */
public class ParkingTypes extends TableRow {

    public ParkingTypes(String json) throws JSONException {
        super(json);
    }
}
