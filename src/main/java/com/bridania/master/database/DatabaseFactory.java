/*
 * Keeps static singletons: one Database per festival app id, created on first request and cached
 * in a SparseArray, and one user database created by initialize. initialize must run before any
 * getter, because the getters read sContext and the cache; the Application does this first. The
 * methods are synchronized, so two threads cannot create two helpers for the same app id. The
 * no-argument getAppDatabase takes the id from the active app's preferences.
 */
package com.bridania.master.database;

import android.content.Context;
import android.util.SparseArray;

import com.bridania.master.preferences.PreferencesFactory;

/**
 * Hands out the festival apps' databases, one per app id, and the user's own database. The
 * Application initializes it before anything reads it.
 */
public final class DatabaseFactory {

    /**
     * Every app file gets all these tables. Columns declared NOT NULL DEFAULT 0 use 0 for "none",
     * as with a parent id of 0 or a map without a saved-pin category.
     */
    private static final String[] APP_SCHEMA = {
            "CREATE TABLE Categories (CategoryId INTEGER PRIMARY KEY, CategoryName TEXT, CategoryParentId INTEGER NOT NULL DEFAULT 0)",
            // MapIds holds a JSON array of the maps a lot or pin shows on.
            "CREATE TABLE Parking (ParkingId INTEGER PRIMARY KEY, ParkingName TEXT, Lat REAL, Long REAL, ParkingStatus TEXT, ParkingTypeId INTEGER, MapIds TEXT)",
            "CREATE TABLE ParkingTypes (ParkingTypeId INTEGER PRIMARY KEY, ParkingTypeColor TEXT)",
            "CREATE TABLE Maps (MapId INTEGER PRIMARY KEY, DisplayName TEXT, StyleUrl TEXT, KmlUrl TEXT, SavedPinCategoryId INTEGER NOT NULL DEFAULT 0, LocationSharingEnabled INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE MapPinCategories (MapPinCategoryId INTEGER PRIMARY KEY, MapPinCategoryName TEXT, IconUrl TEXT, CanGroup INTEGER NOT NULL DEFAULT 0, CategoryColor TEXT, SortOrder INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE MapPinTypes (MapPinTypeId INTEGER PRIMARY KEY, MapPinTypeDisplayName TEXT, MapPinCategoryId INTEGER, SortOrder INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE POI (MapPinId INTEGER PRIMARY KEY, MapPinName TEXT, Lat REAL, Long REAL, MapPinCategoryId INTEGER, MapPinTypeId INTEGER, MapIds TEXT)",
            "CREATE TABLE Stages (StageId INTEGER PRIMARY KEY, StageName TEXT, Latitude REAL, Longitude REAL, MapPinCategoryId INTEGER, MapIds TEXT)",
            "CREATE TABLE SavedPin (SavedPinId INTEGER PRIMARY KEY, Name TEXT, Latitude REAL, Longitude REAL, MapPinCategoryId INTEGER, MapId INTEGER)",
            "CREATE TABLE FacebookFriendLocation (Id INTEGER PRIMARY KEY, FacebookId TEXT, Name TEXT, ProfileUrl TEXT, Latitude REAL, Longitude REAL, UpdatedAt INTEGER)",
    };

    /**
     * Stored in user.db, a single file shared by every app id.
     */
    private static final String[] USER_SCHEMA = {
            "CREATE TABLE SelectedCategory (CategoryId INTEGER PRIMARY KEY, IsSelected INTEGER NOT NULL DEFAULT 0, IsDirty INTEGER NOT NULL DEFAULT 0)",
    };

    /**
     * The application context, so the cached helpers hold no activity.
     */
    private static Context sContext;
    private static SparseArray<Database> sAppDatabases;
    private static Database sUserDatabase;

    private DatabaseFactory() {
    }

    public static synchronized void initialize(Context context) {
        // A second call replaces the cache and the user helper.
        sContext = context.getApplicationContext();
        sAppDatabases = new SparseArray<>();
        sUserDatabase = new Database(sContext, "user.db", USER_SCHEMA);
    }

    public static synchronized Database getAppDatabase(int appId) {
        Database database = sAppDatabases.get(appId);
        if (database == null) {
            // Example: app id 7 opens "app_7.db", and later calls with 7 return this same
            // instance.
            database = new Database(sContext, "app_" + appId + ".db", APP_SCHEMA);
            sAppDatabases.put(appId, database);
        }
        return database;
    }

    /**
     * The database of the app that is active.
     */
    public static Database getAppDatabase() {
        // This overload is not synchronized, but it passes the lookup to the synchronized one.
        return getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());
    }

    public static Database getUserDatabase() {
        return sUserDatabase;
    }
}
