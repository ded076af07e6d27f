package com.bridania.master.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A model kept as the column values of its table row. JSON keys are column names; a JSON array
 * is stored as its JSON text.
 */
abstract class TableRow {

    final ContentValues mValues = new ContentValues();

    TableRow() {
    }

    TableRow(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof Double) {
                mValues.put(key, (Double) value);
            } else if (value instanceof Number) {
                mValues.put(key, ((Number) value).longValue());
            } else if (value == JSONObject.NULL) {
                mValues.putNull(key);
            } else {
                mValues.put(key, value.toString());
            }
        }
    }

    TableRow(Cursor cursor) {
        DatabaseUtils.cursorRowToContentValues(cursor, mValues);
    }

    public ContentValues getContentValues() {
        return mValues;
    }
}
