package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;

/**
 * A category of map pins: a row of MapPinCategories.
 */
public class MapPinCategories extends TableRow implements Model {

    public MapPinCategories(Cursor cursor) {
        super(cursor);
    }

    public String getName() {
        return mValues.getAsString("MapPinCategoryName");
    }
}
