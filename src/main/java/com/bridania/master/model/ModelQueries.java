/*
 * Static helpers that run fixed SQL against the Database they are given. Reads build model objects
 * from cursor rows, and writes run plain statements. Each read closes its cursor in a finally
 * block, even when building a row throws. The caller picks the database: the Categories, Parking
 * and FacebookFriendLocation tables are in the app databases, and SelectedCategory is in the user
 * database.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.database.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries shared by the screens.
 */
public final class ModelQueries {

    private ModelQueries() {
    }

    /**
     * Every category, each with the id of its parent.
     */
    public static List<Categories> getAllCategoriesWithParents(Database database) {
        List<Categories> categories = new ArrayList<>();
        // The column order must match what Categories(Cursor) reads by index: 0 id, 1 name, 2
        // parent id.
        Cursor cursor = database.rawQuery("SELECT CategoryId, CategoryName, CategoryParentId FROM Categories");
        try {
            while (cursor.moveToNext()) {
                categories.add(new Categories(cursor));
            }
        } finally {
            cursor.close();
        }
        return categories;
    }

    /**
     * Returns null when no category has the id, as for the parent id 0.
     */
    public static String getCategoryNameFromCategoryId(Database database, long categoryId) {
        // The id is bound as an argument rather than joined into the SQL. moveToFirst is false
        // when no row matches, which gives null.
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT CategoryName FROM Categories WHERE CategoryId = ?",
                new String[]{String.valueOf(categoryId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static void deselectAllCategories(Database userDatabase) {
        // Clears the flag on every row; the rows and their IsDirty values stay.
        userDatabase.getWritableDatabase().execSQL("UPDATE SelectedCategory SET IsSelected = 0");
    }

    /**
     * The ids of every parking lot.
     */
    public static List<Long> getAllParking(Database database) {
        List<Long> ids = new ArrayList<>();
        // Only the ids are read; an empty table gives an empty list.
        Cursor cursor = database.rawQuery("SELECT ParkingId FROM Parking");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * Empties the table, so the rows inserted next replace all the friends' locations.
     */
    public static void dropFacebookFriendLocationTable(Database database) {
        // DELETE keeps the table and its schema, so later inserts need no re-creation.
        database.getWritableDatabase().execSQL("DELETE FROM FacebookFriendLocation");
    }

    public static List<FacebookFriendLocation> getFacebookFriendLocations(Database database) {
        List<FacebookFriendLocation> locations = new ArrayList<>();
        // Selects every column; the model's getters look values up by column name, not by
        // position.
        Cursor cursor = database.rawQuery("SELECT * FROM FacebookFriendLocation");
        try {
            while (cursor.moveToNext()) {
                locations.add(new FacebookFriendLocation(cursor));
            }
        } finally {
            cursor.close();
        }
        return locations;
    }
}
