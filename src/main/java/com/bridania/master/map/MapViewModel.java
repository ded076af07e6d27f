/*
 * Keeps the state of one map screen. It loads pins for a map from SQLite tables (POI, stages,
 * saved pins and parking) and from friend locations, draws and caches marker bitmaps, and tracks
 * which categories, types and pins are shown. Each pin lives in the marker map under
 * "<type>_<entityId>". The type is 0 for POI, 1 for stages, 2 for saved pins, 3 for friends and 4
 * for parking, taken from literal columns in the queries and from the friend builder. The
 * initialize methods fill the marker map, the icon caches and the filter flags. The filter-list
 * builders read those flags back, and the update methods look up pins by key and push them through
 * publish subjects so a subscriber can add or remove markers. Map style JSON and KML files are
 * downloaded once and then read from app storage.
 */
package com.bridania.master.map;

import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.util.LongSparseArray;

import com.bridania.master.R;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.facebook.sharing.FacebookFriend;
import com.bridania.master.facebook.sharing.FacebookShareUtil;
import com.bridania.master.map.filter.models.MapPinCategoryFilter;
import com.bridania.master.map.models.Pin;
import com.bridania.master.model.FacebookFriendLocation;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.Parking;
import com.bridania.master.model.ParkingTypes;
import com.bridania.master.model.SavedPin;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.sharing.LocationShare;
import com.bridania.master.sharing.LocationShareManager;
import com.bridania.master.util.Utils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the architecture-components ViewModel, so one instance and all the maps below outlive
 * configuration changes of the screen that owns it. Nothing here is synchronized, so the
 * Completables and plain methods that mutate these maps should not run at the same time on
 * different threads.
 */
public class MapViewModel extends ViewModel {

    /**
     * Parking statuses. They are also keys in the category filter map, next to map pin category
     * ids, and values in mEntityCategoryMap. They are negative so that no category id meets them.
     */
    public static final long STATUS_OPEN = -1;
    public static final long STATUS_CLOSED = -2;
    public static final long STATUS_FULL = -3;

    // Keyed by "<type>_<entityId>"
    private HashMap<String, Pin> mMarkerMap = new HashMap<>();

    /**
     * Enabled flag per map pin category id, plus the three negative parking status keys. The
     * initialize methods set entries to true, the update methods overwrite them, and the
     * filter-list builders read them back. A key never put reads as a null Boolean.
     */
    private LongSparseArray<Boolean> mCategoryFilterMap = new LongSparseArray<>();
    /**
     * Enabled flags in one shared key space that holds map pin type ids, saved pin ids and friend
     * ids. updateType, updateSavedPins and createFriendFilter write it, and the type, saved-pin
     * and friend filter lists read it.
     */
    private LongSparseArray<Boolean> mTypesFilterMap = new LongSparseArray<>();
    /**
     * Icon cache keyed by category id, negated parking entity id or friend id, all in one key
     * space. Each key is drawn once and then reused.
     */
    private HashMap<Long, Bitmap> mPinIconMap = new HashMap<>();
    /**
     * Selected-state icons under the same keys as mPinIconMap. Each method that caches icons
     * writes both maps in the same branch, so a key is present in both or in neither.
     */
    private HashMap<Long, Bitmap> mSelectedPinIconMap = new HashMap<>();
    /**
     * Marker keys currently shown, such as "0_12". ArrayList.add appends without checking, and
     * remove(Object) takes out only the first equal entry, so adds and removes for a key have to
     * stay balanced to keep this list matching the map.
     */
    private ArrayList<String> mPinsOnMap = new ArrayList<>();
    /**
     * Single-pin add stream. The Pin sent is looked up in the marker map and is null when the key
     * was never stored. A PublishSubject only reaches current subscribers, so emissions made
     * before the screen subscribes are not replayed.
     */
    private PublishSubject<Pin> mAddPinSubject = PublishSubject.create();
    private PublishSubject<Pin> mDeletePinSubject = PublishSubject.create();
    /**
     * List streams used by updateCategory and updateType. Each call emits one list here and one on
     * the delete list subject, and the list that does not apply is empty.
     */
    private PublishSubject<List<Pin>> mAddPinListSubject = PublishSubject.create();
    private PublishSubject<List<Pin>> mDeletePinListSubject = PublishSubject.create();
    /**
     * Friend filters keyed by the friend id, which is the hash of the Facebook id.
     * getFacebookFriends rebuilds it on every call, and updateFriendPin and removeFriendsFromMap
     * read it.
     */
    private LongSparseArray<MapPinCategoryFilter> mFriends = new LongSparseArray<>();

    // Map Pin Id -> Category Id
    private HashMap<Long, Long> mEntityCategoryMap = new HashMap<>();

    /**
     * Each getter below returns the field itself, so callers that change the returned collection
     * change this ViewModel's state.
     */
    public LongSparseArray<MapPinCategoryFilter> getFriendsMap() {
        return mFriends;
    }

    public PublishSubject<Pin> getAddPinSubject() {
        return mAddPinSubject;
    }

    public PublishSubject<Pin> getDeletePinSubject() { return mDeletePinSubject; }

    public PublishSubject<List<Pin>> getAddPinListSubject() { return mAddPinListSubject; }

    public PublishSubject<List<Pin>> getDeletePinListSubject() { return mDeletePinListSubject; }

    public ArrayList<String> getPinsOnMap() {
        return mPinsOnMap;
    }

    public HashMap<Long, Bitmap> getPinIconMap() {
        return mPinIconMap;
    }

    public HashMap<Long, Bitmap> getSelectedPinIconMap() {
        return mSelectedPinIconMap;
    }

    public HashMap<String, Pin> getMarkerMap() {
        return mMarkerMap;
    }

    public LongSparseArray<Boolean> getCategoryFilterMap() {
        return mCategoryFilterMap;
    }

    public LongSparseArray<Boolean> getTypesFilterMap() {
        return mTypesFilterMap;
    }

    /**
     * Clears markers, filter flags, shown keys and friends before a different map is loaded. The
     * two icon caches and mEntityCategoryMap are kept, so icons drawn for earlier maps are reused
     * when the same key comes up again.
     */
    public void resetData() {

        mMarkerMap.clear();

        mCategoryFilterMap.clear();
        mTypesFilterMap.clear();

        mPinsOnMap.clear();

        mFriends.clear();
    }

    /**
     * Loads every parking lot tied to mapId as a type 4 pin, caches one icon pair per lot, and
     * records each lot's status for updateParkingCategory. It then caches the icons for the map's
     * saved pin category and enables all three parking statuses. The work runs on whatever
     * scheduler subscribes, and icon creation can download over the network, so it belongs off the
     * main thread.
     */
    public Completable initializeParkingMap(final Context context, final Database database, final long mapId) {
        return Completable.fromCallable(() -> {

            // Joining with json_each(MapIds) yields one row per array element, and the WHERE keeps
            // the elements equal to mapId. The trailing literal 4 becomes the pin type. mapId is
            // concatenated as a long, so only digits reach the SQL.
            String query = "SELECT ParkingId, ParkingName, Lat, Long, ParkingStatus, ParkingTypes.ParkingTypeColor, 4"
                    + " FROM Parking"
                    + " INNER JOIN ParkingTypes ON Parking.ParkingTypeId = ParkingTypes.ParkingTypeId"
                    + ", json_each(MapIds) WHERE json_each.value = " + mapId;

            Cursor parkingCursor = database.rawQuery(query);
            // An exception on any row stops the loop and is only printed. Lots read before it stay
            // in the maps, and the finally block still closes the cursor.
            try {
                while (parkingCursor.moveToNext()) {
                    final long entityId = parkingCursor.getLong(0);
                    final String name = parkingCursor.getString(1);
                    final double latitude = parkingCursor.getDouble(2);
                    final double longitude = parkingCursor.getDouble(3);
                    String statusName = null;
                    long statusId = STATUS_OPEN;
                    String color = null;

                    // Matching ignores case and equalsIgnoreCase(null) is false, so "FULL" maps to
                    // STATUS_FULL, while null or any unknown text such as "Limited" falls to the
                    // open branch.
                    final String statusStr = parkingCursor.getString(4);
                    if ("Closed".equalsIgnoreCase(statusStr)) {
                        statusId = STATUS_CLOSED;
                        statusName = context.getString(R.string.parking_closed);
                    } else if ("Full".equalsIgnoreCase(statusStr)) {
                        statusId = STATUS_FULL;
                        statusName = context.getString(R.string.parking_full);
                    } else {
                        statusId = STATUS_OPEN;
                        statusName = context.getString(R.string.parking_open);
                    }

                    color = parkingCursor.getString(5);
                    // Always 4 here, because the query selects that literal as its seventh column.
                    final int type = parkingCursor.getInt(6);
                    final Pin pin = new Pin();
                    pin.setEntityId(entityId);
                    pin.setName(name);
                    pin.setLatitude(latitude);
                    pin.setLongitude(longitude);
                    pin.setCanGroup(false);
                    pin.setColor(color);
                    pin.setMapPinCategoryName(statusName);
                    // Parking pins use their negated entity id as category id, so icon lookups by
                    // category id resolve to the per-lot icon stored below and never to the icon
                    // of a map pin category with the same id.
                    pin.setMapPinCategoryId(-entityId);
                    pin.setType(type);

                    // Parking icons are keyed by the negated parking entity id, because each lot is
                    // tinted with its own type colour and drawn for its own status. An icon is built
                    // only the first time an id is seen. A later status change for an id already in
                    // the cache keeps the earlier icon.
                    if (!getPinIconMap().containsKey(-entityId)) {
                        Bitmap pinIcon = createParkingPinIcon(context, pin, statusId, false);
                        getPinIconMap().put(-entityId, pinIcon);

                        Bitmap selectedPinIcon = createParkingPinIcon(context, pin, statusId, true);
                        getSelectedPinIconMap().put(-entityId, selectedPinIcon);
                    }

                    // For example, lot 17 is stored under "4_17". updateParkingCategory rebuilds
                    // the same key from "4" and the entity id.
                    getMarkerMap().put(type + "_" + entityId, pin);

                    // Only parking ids are written here, so updateParkingCategory walks parking
                    // lots alone. A later load of the same lot overwrites its status, but its
                    // cached icon stays as drawn.
                    mEntityCategoryMap.put(entityId, statusId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parkingCursor.close();
            }

            // LIMIT 1 keeps only the map's saved pin category. moveToFirst is not checked, so a
            // map without one makes getLong throw on the empty cursor. The catch absorbs that and
            // no icon is cached.
            Cursor savedPinCursor = database.rawQuery("SELECT MapPinCategories.MapPinCategoryId, MapPinCategories.IconUrl, MapPinCategories.CategoryColor FROM MapPinCategories INNER JOIN Maps ON MapPinCategories.MapPinCategoryId = Maps.SavedPinCategoryId WHERE MapId = " + mapId + " LIMIT 1");
            try {
                savedPinCursor.moveToFirst();

                final long categoryId = savedPinCursor.getLong(0);
                final String iconUrl = savedPinCursor.getString(1);
                final String color = savedPinCursor.getString(2);

                if (!getPinIconMap().containsKey(categoryId)) {
                    final Bitmap bitmap = createPinIcon(context, iconUrl);
                    final Bitmap pinIcon = composePinBitmap(context, bitmap, color);
                    getPinIconMap().put(categoryId, pinIcon);

                    final Bitmap selectedPinIcon = composeSelectedPinBitmap(context, bitmap, color);
                    getSelectedPinIconMap().put(categoryId, selectedPinIcon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                savedPinCursor.close();
            }
            // Runs after every load, so reloading parking re-enables all three statuses even if
            // the user had turned one off.
            getCategoryFilterMap().put(STATUS_OPEN, true);
            getCategoryFilterMap().put(STATUS_CLOSED, true);
            getCategoryFilterMap().put(STATUS_FULL, true);
            return Completable.complete();
        });
    }

    /**
     * Builds the three parking status filters in the fixed order open, closed, full, each with
     * entity type 4. The enabled flag is read from the category filter map and is null until
     * initializeParkingMap or updateParkingCategory has put that status.
     */
    public List<MapPinCategoryFilter> getMapPinCategories(final Context context) {
        final List<MapPinCategoryFilter> categories = new ArrayList<>();

        final MapPinCategoryFilter open = new MapPinCategoryFilter();
        open.setId(STATUS_OPEN);
        open.setName(context.getString(R.string.parking_open));
        open.setEntityType(4);
        open.setEnabled(getCategoryFilterMap().get(STATUS_OPEN));
        categories.add(open);

        final MapPinCategoryFilter closed = new MapPinCategoryFilter();
        closed.setId(STATUS_CLOSED);
        closed.setName(context.getString(R.string.parking_closed));
        closed.setEntityType(4);
        closed.setEnabled(getCategoryFilterMap().get(STATUS_CLOSED));
        categories.add(closed);


        final MapPinCategoryFilter full = new MapPinCategoryFilter();
        full.setId(STATUS_FULL);
        full.setName(context.getString(R.string.parking_full));
        full.setEntityType(4);
        full.setEnabled(getCategoryFilterMap().get(STATUS_FULL));
        categories.add(full);
        return categories;
    }

    /**
     * Returns the map's saved pin category as a filter with entity type 2, taken from the literal
     * in the query, or null when the map has no such category. The enabled flag is not set here.
     */
    public MapPinCategoryFilter getSavedPinCategory(Database database, long mapId) {
        String query = "SELECT DISTINCT MapPinCategories.MapPinCategoryId, MapPinCategories.MapPinCategoryName, 2, MapPinCategories.IconUrl, MapPinCategories.CategoryColor, MapPinCategories.SortOrder" +
                " FROM Maps INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = Maps.SavedPinCategoryId" +
                " WHERE MapId = " + mapId;
        Cursor cursor = database.rawQuery(query);

        try {
            while (cursor.moveToNext()) {
                final long categoryId = cursor.getLong(0);
                final String categoryName = cursor.getString(1);
                final int entityType = cursor.getInt(2);
                final String iconUrl = cursor.getString(3);
                final String color = cursor.getString(4);

                final MapPinCategoryFilter pinCategory = new MapPinCategoryFilter();
                pinCategory.setId(categoryId);
                pinCategory.setName(categoryName);
                pinCategory.setEntityType(entityType);
                pinCategory.setImageUrl(iconUrl);
                pinCategory.setColor(color);

                // Returning inside the loop means only the first row is used, even though DISTINCT
                // could leave several.
                return pinCategory;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * One filter per saved pin on the map, sorted by name. The enabled flag is looked up by saved
     * pin id in the types filter map, as initializeSavedPins and createSavedPin store it. A
     * failing row is printed and the rows read so far are returned.
     */
    public List<MapPinCategoryFilter> getSavedPins(Database database, long mapId) {
        List<MapPinCategoryFilter> list = new ArrayList<>();
        String query = "SELECT SavedPin.SavedPinId, SavedPin.Name, MapPinCategories.IconUrl, MapPinCategories.CategoryColor" +
                " FROM SavedPin" +
                " INNER JOIN MapPinCategories ON SavedPin.MapPinCategoryId = MapPinCategories.MapPinCategoryId" +
                " WHERE SavedPin.MapId = " + mapId + " ORDER BY SavedPin.Name ASC";
        Cursor cursor = database.rawQuery(query);
        try {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final String name = cursor.getString(1);
                final String imageUrl = cursor.getString(2);
                final String color = cursor.getString(3);
                final MapPinCategoryFilter filter = new MapPinCategoryFilter();
                filter.setId(id);
                filter.setName(name);
                filter.setImageUrl(imageUrl);
                filter.setColor(color);
                filter.setEnabled(getTypesFilterMap().get(id));
                list.add(filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Shows or hides every parking lot whose recorded status equals statusId, one pin at a time
     * through the single add or delete subject, then stores the flag. For example, statusId -3
     * with enabled false sends every full lot's pin to the delete subject. The shown-keys list is
     * not touched for parking.
     */
    public void updateParkingCategory(long statusId, boolean enabled) {
        // HashMap iteration order is unspecified, so pins are emitted in no particular order.
        for (Map.Entry<Long,Long> entry : mEntityCategoryMap.entrySet()) {
            final long entityId = entry.getKey();
            final long status = entry.getValue();
            if (status == statusId) {
                if (enabled) {
                    //Add
                    getAddPinSubject().onNext(getMarkerMap().get("4" + "_" + entityId));
                } else {
                    //Delete
                    getDeletePinSubject().onNext(getMarkerMap().get("4" + "_" + entityId));
                }
            }
        }
        getCategoryFilterMap().put(statusId, enabled);
    }

    /**
     * The status picks one of three drawables, and the compose step tints the pin base with the
     * lot's type colour. The shown callers only pass the three status constants.
     */
    private Bitmap createParkingPinIcon(Context context, Pin pin, long status, Boolean isSelected) {
        Bitmap bitmap = null;
        Bitmap pinIcon = null;
        if (status == STATUS_OPEN) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.parking_open);
        } else if (status == STATUS_CLOSED) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.parking_closed);
        } else if (status == STATUS_FULL) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.parking_full);
        }


        if (isSelected) {
            pinIcon = composeSelectedPinBitmap(context, bitmap, pin.getColor());
        } else {
            pinIcon = composePinBitmap(context, bitmap, pin.getColor());
        }
        return pinIcon;
    }

    /**
     * Parses a parking payload whose "Parkings" array holds the lot list under "Parking" at index
     * 0 and the type list under "ParkingTypes" at index 1, and inserts every entry. A missing key
     * or bad JSON throws JSONException, which the Completable reports as an error. Rows inserted
     * before the failure stay.
     */
    public Completable saveParkingData(String json) {
        return Completable.fromCallable(() -> {

            JSONObject result = new JSONObject(json);
            JSONObject parkingObject = result.getJSONArray("Parkings").getJSONObject(0);

            JSONArray parkingList = parkingObject.getJSONArray("Parking");
            // The database comes from the active app's preferences, not from a parameter, so this
            // writes to whichever app is active when the Completable runs.
            final Database database = DatabaseFactory.getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());

            for (int i = 0; i < parkingList.length(); i++) {
                final Parking parking = new Parking(parkingList.getJSONObject(i).toString());
                // CONFLICT_IGNORE skips a row whose key already exists, so an existing lot keeps
                // its stored values and is not updated.
                database.insertWithOnConflict("Parking", parking.getContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
            }

            // The types section is read only after all lots are inserted, so a malformed types
            // part still leaves the lots saved.
            JSONObject typesObject = result.getJSONArray("Parkings").getJSONObject(1);
            JSONArray typesList = typesObject.getJSONArray("ParkingTypes");

            for (int i =0; i < typesList.length(); i++) {
                final ParkingTypes types = new ParkingTypes(typesList.getJSONObject(i).toString());
                database.insertWithOnConflict("ParkingTypes", types.getContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
            }
            return Completable.complete();
        });
    }

    /**
     * Shows or hides one saved pin under "2_<id>" and stores its flag under the bare saved pin id
     * in the types filter map, the same key getSavedPins reads.
     */
    public void updateSavedPins(long id, boolean enabled) {
        if (enabled) {
            //Add
            getAddPinSubject().onNext(getMarkerMap().get("2_" + id));
            getPinsOnMap().add("2_" + id);
        } else {
            //Delete
            getDeletePinSubject().onNext(getMarkerMap().get("2_" + id));
            getPinsOnMap().remove("2_" + id);
        }
        getTypesFilterMap().put(id, enabled);
    }

    /**
     * Hides the pin and drops its shown key, but keeps its marker entry and its types filter flag.
     */
    public void removeSavedPin(long id) {
        getDeletePinSubject().onNext(getMarkerMap().get("2_" + id));
        getPinsOnMap().remove("2_" + id);
    }

    /**
     * Loads POI (type 0), stages (type 1) and saved pins (type 2) for the map in one UNION query.
     * Each row becomes a pin in the marker map and a shown key. Icons are cached once per category
     * id. Unlike the parking loader there is no catch here, so a failing row makes the Completable
     * end with an error after the finally block closes the cursor.
     */
    public Completable initializeMap(final Context context, final Database database, final long mapId) {
        return Completable.fromCallable(() -> {
            // Each SELECT tags its rows with a literal type, so an id that exists in two tables
            // still gets two distinct keys such as "0_5" and "1_5". UNION also drops rows that are
            // identical in every column.
            String query = "SELECT MapPinId, MapPinName, Lat, Long, MapPinCategories.IconUrl, MapPinCategories.CanGroup, MapPinCategories.CategoryColor, MapPinCategories.MapPinCategoryName, POI.MapPinCategoryId, 0"
                    + " FROM POI"
                    + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = POI.MapPinCategoryId"
                    + ", json_each(MapIds) WHERE json_each.value = " + mapId
                    + " UNION"
                    + " SELECT StageId, StageName, Latitude, Longitude, MapPinCategories.IconUrl, MapPinCategories.CanGroup, MapPinCategories.CategoryColor, MapPinCategories.MapPinCategoryName, Stages.MapPinCategoryId, 1"
                    + " FROM Stages"
                    + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = Stages.MapPinCategoryId"
                    + ", json_each(MapIds) WHERE json_each.value = " + mapId
                    + " UNION"
                    + " SELECT SavedPinId, Name, Latitude, Longitude, MapPinCategories.IconUrl, MapPinCategories.CanGroup, MapPinCategories.CategoryColor, MapPinCategories.MapPinCategoryName, SavedPin.MapPinCategoryId, 2"
                    + " FROM SavedPin"
                    + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = SavedPin.MapPinCategoryId"
                    + " WHERE MapId = " + mapId;

            Cursor cursor = database.rawQuery(query);
            try {
                while (cursor.moveToNext()) {
                    final long entityId = cursor.getLong(0);
                    final String name = cursor.getString(1);
                    final double latitude = cursor.getDouble(2);
                    final double longitude = cursor.getDouble(3);
                    final String iconUrl = cursor.getString(4);
                    // Only the value 1 enables grouping, and any other value, including 0 and null
                    // read as 0, disables it.
                    final boolean canGroup = cursor.getInt(5) == 1;
                    final String color = cursor.getString(6);
                    final String categoryName = cursor.getString(7);
                    final long categoryId = cursor.getLong(8);
                    final int type = cursor.getInt(9);
                    final Pin pin = new Pin();
                    pin.setEntityId(entityId);
                    pin.setName(name);
                    pin.setLatitude(latitude);
                    pin.setLongitude(longitude);
                    pin.setIconUrl(iconUrl);
                    pin.setCanGroup(canGroup);
                    pin.setColor(color);
                    pin.setMapPinCategoryName(categoryName);
                    pin.setMapPinCategoryId(categoryId);
                    pin.setType(type);

                    // The first pin seen for a category decides that category's icon URL and
                    // colour. Later pins of the same category reuse the cached bitmaps, even if
                    // their own row would differ.
                    if (!getPinIconMap().containsKey(categoryId)) {
                        final Bitmap bitmap = createPinIcon(context, iconUrl);
                        final Bitmap pinIcon = composePinBitmap(context, bitmap, color);
                        getPinIconMap().put(categoryId, pinIcon);

                        final Bitmap selectedPinIcon = composeSelectedPinBitmap(context, bitmap, color);
                        getSelectedPinIconMap().put(categoryId, selectedPinIcon);
                    }
                    getMarkerMap().put(type + "_" + entityId, pin);

                    // Every loaded pin starts as shown. Each call appends its keys again, and only
                    // resetData clears this list.
                    getPinsOnMap().add(type + "_" + entityId);
                }
            } finally {
                cursor.close();
            }

            // Caches the saved pin category icon even when the map has no saved pins yet, because
            // the query above only sees existing saved pin rows. createSavedPin does not draw
            // icons itself.
            Cursor savedPinCursor = database.rawQuery("SELECT MapPinCategories.MapPinCategoryId, MapPinCategories.IconUrl, MapPinCategories.CategoryColor FROM MapPinCategories INNER JOIN Maps ON MapPinCategories.MapPinCategoryId = Maps.SavedPinCategoryId WHERE MapId = " + mapId + " LIMIT 1");
            try {
                savedPinCursor.moveToFirst();

                final long categoryId = savedPinCursor.getLong(0);
                final String iconUrl = savedPinCursor.getString(1);
                final String color = savedPinCursor.getString(2);

                if (!getPinIconMap().containsKey(categoryId)) {
                    final Bitmap bitmap = createPinIcon(context, iconUrl);
                    final Bitmap pinIcon = composePinBitmap(context, bitmap, color);
                    getPinIconMap().put(categoryId, pinIcon);

                    final Bitmap selectedPinIcon = composeSelectedPinBitmap(context, bitmap, color);
                    getSelectedPinIconMap().put(categoryId, selectedPinIcon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                savedPinCursor.close();
            }
            return Completable.complete();
        });
    }

    /**
     * Enables every category used by the map's POI or stages, plus the map's saved pin category,
     * and for each one enables the POI types it contains. This is the state getMapPinCategories
     * and getMapPinTypes later report.
     */
    public Completable initializeMapPinCategories(Database database, long mapId) {
        return Completable.fromCallable(() -> {

            String query = "SELECT DISTINCT MapPinCategories.MapPinCategoryId"
                    + " FROM POI"
                    + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = POI.MapPinCategoryId"
                    + ", json_each(MapIds) WHERE json_each.value = " + mapId
                    + " UNION"
                    + " SELECT DISTINCT MapPinCategories.MapPinCategoryId"
                    + " FROM Stages"
                    + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = Stages.MapPinCategoryId"
                    + ", json_each(MapIds) WHERE json_each.value = " + mapId
                    + " UNION"
                    + " SELECT DISTINCT MapPinCategories.MapPinCategoryId"
                    + " FROM Maps"
                    + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = Maps.SavedPinCategoryId"
                    + " WHERE MapId = " + mapId;

            Cursor cursor = database.rawQuery(query);
            try {
                while (cursor.moveToNext()) {
                    final long categoryId = cursor.getLong(0);
                    // Runs one extra query per category while this cursor is still open.
                    initializeMapPinTypes(database, mapId, categoryId);
                    getCategoryFilterMap().put(categoryId, true);
                }
            } finally {
                cursor.close();
            }
            return Completable.complete();
        });
    }

    /**
     * Sets the enabled flag to true for each pin type in the category that at least one POI on
     * this map uses. The inner join with POI drops types without POI, and DISTINCT folds types
     * used by several POI into one row.
     */
    private void initializeMapPinTypes(Database database, long mapId, long categoryId) {
        String query = "SELECT DISTINCT MapPinTypes.MapPinTypeId, MapPinTypes.MapPinTypeDisplayName, MapPinCategories.IconUrl, MapPinCategories.CategoryColor, MapPinTypes.SortOrder" +
                " FROM MapPinTypes" +
                " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = MapPinTypes.MapPinCategoryId" +
                " INNER JOIN POI ON MapPinTypes.MapPinTypeId = POI.MapPinTypeId" +
                ", json_each(MapIds) WHERE json_each.value = " + mapId + " AND MapPinTypes.MapPinCategoryId = " + categoryId + " ORDER BY MapPinTypes.SortOrder ASC";
        Cursor typeCursor = database.rawQuery(query);
        try {
            while (typeCursor.moveToNext()) {
                long typeId = typeCursor.getLong(0);
                getTypesFilterMap().put(typeId, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typeCursor.close();
        }
    }

    /**
     * Enables each saved pin of the given category on the map in the types filter map. A category
     * id of 0 is taken as no category, and then nothing is queried.
     */
    public Completable initializeSavedPins(Database database, long mapId, long savedPinCategoryId) {
        return Completable.fromCallable(() -> {

            if (savedPinCategoryId != 0) {
                String query = "SELECT SavedPin.SavedPinId FROM SavedPin WHERE MapId = " + mapId + " AND SavedPin.MapPinCategoryId = " + savedPinCategoryId;
                Cursor savedPinCursor = database.rawQuery(query);
                try {
                    while (savedPinCursor.moveToNext()) {
                        long id = savedPinCursor.getLong(0);
                        getTypesFilterMap().put(id, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    savedPinCursor.close();
                }
            }
            return Completable.complete();
        });
    }

    /**
     * Lists the categories used on the map with their entity type: 0 for POI, 1 for stages and 2
     * for the saved pin category, ordered by the category's SortOrder. A category used by both POI
     * and stages gives two rows, one per entity type, because UNION drops only identical rows.
     */
    public List<MapPinCategoryFilter> getMapPinCategories(Database database, long mapId) {
        final List<MapPinCategoryFilter> categories = new ArrayList<>();

        String query = "SELECT * FROM"
                + " (SELECT DISTINCT MapPinCategories.MapPinCategoryId, MapPinCategories.MapPinCategoryName, 0, MapPinCategories.IconUrl, MapPinCategories.CategoryColor, MapPinCategories.SortOrder"
                + " FROM POI"
                + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = POI.MapPinCategoryId"
                + ", json_each(MapIds) WHERE json_each.value = " + mapId
                + " UNION"
                + " SELECT DISTINCT MapPinCategories.MapPinCategoryId, MapPinCategories.MapPinCategoryName, 1, MapPinCategories.IconUrl, MapPinCategories.CategoryColor, MapPinCategories.SortOrder"
                + " FROM Stages"
                + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = Stages.MapPinCategoryId"
                + ", json_each(MapIds) WHERE json_each.value = " + mapId
                + " UNION"
                + " SELECT DISTINCT MapPinCategories.MapPinCategoryId, MapPinCategories.MapPinCategoryName, 2, MapPinCategories.IconUrl, MapPinCategories.CategoryColor, MapPinCategories.SortOrder"
                + " FROM Maps"
                + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = Maps.SavedPinCategoryId"
                + " WHERE MapId = " + mapId + ") ORDER BY SortOrder ASC";

        Cursor cursor = database.rawQuery(query);
        try {
            while (cursor.moveToNext()) {
                final long categoryId = cursor.getLong(0);
                final String categoryName = cursor.getString(1);
                final int entityType = cursor.getInt(2);
                final String iconUrl = cursor.getString(3);
                final String color = cursor.getString(4);

                final MapPinCategoryFilter pinCategory = new MapPinCategoryFilter();
                pinCategory.setId(categoryId);
                pinCategory.setName(categoryName);
                pinCategory.setEntityType(entityType);
                pinCategory.setImageUrl(iconUrl);
                // Read from the category filter map, so it reflects initializeMapPinCategories and
                // any later updateCategory calls for this id.
                pinCategory.setEnabled(getCategoryFilterMap().get(categoryId));
                pinCategory.setColor(color);
                categories.add(pinCategory);
            }
        } finally {
            cursor.close();
        }
        return categories;
    }


    /**
     * Shows or hides every POI, stage and saved pin of one category on the map in a single batch.
     * It collects the cached pins for the matched keys, adjusts the shown keys, emits both list
     * subjects, and stores the flag. For example, disabling a category with two POI and one stage
     * emits an empty add list and a three-pin remove list.
     */
    public void updateCategory(Database database, long categoryId, long mapId, boolean enabled) {
        List<Pin> pins = new ArrayList<>();
        List<Pin> removedPins = new ArrayList<>();

        String query = "SELECT POI.MapPinId, 0"
                + " FROM POI"
                + ", json_each(MapIds) WHERE json_each.value = " + mapId + " AND POI.MapPinCategoryId = " + categoryId
                + " UNION"
                + " SELECT Stages.StageId, 1"
                + " FROM Stages"
                + ", json_each(MapIds) WHERE json_each.value = " + mapId + " AND Stages.MapPinCategoryId = " + categoryId
                + " UNION"
                + " SELECT SavedPin.SavedPinId, 2"
                + " FROM SavedPin WHERE MapId = " + mapId + " AND SavedPin.MapPinCategoryId = " + categoryId;

        Cursor cursor = database.rawQuery(query);
        try {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final int type = cursor.getInt(1);
                if (enabled) {
                    //Add
                    pins.add(getMarkerMap().get(type + "_" + id));
                    getPinsOnMap().add(type + "_" + id);
                } else {
                    //Delete
                    removedPins.add(getMarkerMap().get(type + "_" + id));
                    getPinsOnMap().remove(type + "_" + id);
                }
            }

            // Both subjects get a list on every successful pass, one of them always empty, so
            // subscribers must accept empty lists.
            getAddPinListSubject().onNext(pins);
            getDeletePinListSubject().onNext(removedPins);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        // Stored even when the query failed, so the flag can change while no pins were emitted.
        getCategoryFilterMap().put(categoryId, enabled);
    }

    /**
     * Counts the distinct pin types that POI of this category on this map use. COUNT always
     * returns exactly one row, so moveToFirst finds it and the result is 0 when nothing matches.
     */
    public int getMapPinTypeCount(Database database, long mapId, long categoryId) {
        String query = "SELECT COUNT(DISTINCT MapPinTypeId)"
                + " FROM POI"
                + ", json_each(MapIds) WHERE json_each.value = " + mapId + " AND MapPinCategoryId = " + categoryId;

        Cursor cursor = database.rawQuery(query);
            cursor.moveToFirst();
            int size = cursor.getInt(0);
            cursor.close();
        return size;
    }

    /**
     * Builds one filter per POI pin type in the category on this map, ordered by the type's
     * SortOrder, using the same query as initializeMapPinTypes. Each filter takes its enabled flag
     * from the types filter map by type id. A failing row is printed and the partial list is
     * returned.
     */
    public List<MapPinCategoryFilter> getMapPinTypes(Database database, long mapId, long mapPinCategoryId) {
        List<MapPinCategoryFilter> list = new ArrayList<>();
        String typeQuery = "SELECT DISTINCT MapPinTypes.MapPinTypeId, MapPinTypes.MapPinTypeDisplayName, MapPinCategories.IconUrl, MapPinCategories.CategoryColor, MapPinTypes.SortOrder"
                + " FROM MapPinTypes"
                + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = MapPinTypes.MapPinCategoryId"
                + " INNER JOIN POI ON MapPinTypes.MapPinTypeId = POI.MapPinTypeId"
                + ", json_each(MapIds) WHERE json_each.value = " + mapId + " AND MapPinTypes.MapPinCategoryId = " + mapPinCategoryId + " ORDER BY MapPinTypes.SortOrder ASC";

        Cursor cursor = database.rawQuery(typeQuery);
        try {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final String name = cursor.getString(1);
                final String imageUrl = cursor.getString(2);
                final String color = cursor.getString(3);
                MapPinCategoryFilter filter = new MapPinCategoryFilter();
                filter.setId(id);
                filter.setName(name);
                filter.setImageUrl(imageUrl);
                filter.setEnabled(getTypesFilterMap().get(id));
                filter.setColor(color);
                list.add(filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Like updateCategory, but scoped to one pin type. Only POI rows are selected, since in these
     * queries pin types belong only to POI. The flag goes to the types filter map instead of the
     * category map.
     */
    public void updateType(Database database, long typeId, long mapId, boolean enabled) {
        List<Pin> pins = new ArrayList<>();
        List<Pin> removedPins = new ArrayList<>();

        String query = "SELECT POI.MapPinId, 0"
                + " FROM POI"
                + ", json_each(MapIds) WHERE json_each.value = " + mapId + " AND POI.MapPinTypeId = " + typeId;

        Cursor cursor = database.rawQuery(query);
        try {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final int type = cursor.getInt(1);
                if (enabled) {
                    //Add
                    pins.add(getMarkerMap().get(type + "_" + id));
                    getPinsOnMap().add(type + "_" + id);
                } else {
                    //Delete
                    removedPins.add(getMarkerMap().get(type + "_" + id));
                    getPinsOnMap().remove(type + "_" + id);
                }
            }
            getAddPinListSubject().onNext(pins);
            getDeletePinListSubject().onNext(removedPins);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        getTypesFilterMap().put(typeId, enabled);
    }

    /**
     * Shows or hides one friend under "3_<id>" and updates the enabled flag on that friend's
     * filter. The id has to be in mFriends, as getFacebookFriends puts it, because the last line
     * calls into the stored filter without a null check.
     */
    public void updateFriendPin(long id, boolean enabled) {
        if (enabled) {
            //Add
            getAddPinSubject().onNext(getMarkerMap().get("3_" + id));
            getPinsOnMap().add("3_" + id);
        } else {
            //Delete
            getDeletePinSubject().onNext(getMarkerMap().get("3_" + id));
            getPinsOnMap().remove("3_" + id);
        }
        mFriends.get(id).setEnabled(enabled);
    }

    /**
     * Rebuilds the friend filter list. It returns an empty list unless both Facebook and the
     * privacy flag are on. With a network it fetches friends and their shared locations, stores
     * each match and builds filters. Without a network it builds filters from stored locations.
     * Each filter also puts a type 3 pin into the marker map. The network calls run on the
     * subscribing thread.
     */
    public Single<List<MapPinCategoryFilter>> getFacebookFriends(final Context context, final boolean isFacebook, final boolean isPrivacyOn) {
        return Single.fromCallable(() -> {
            // Cleared first so that mFriends holds only this call's friends. Icons cached for
            // earlier friends remain.
            mFriends.clear();
            List<MapPinCategoryFilter> list = new ArrayList<>();
            if (isFacebook && isPrivacyOn) {
                final Database database = DatabaseFactory.getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());
                if (Utils.hasNetwork(context)) {
                    // A null friend list leaves the result empty and skips the stored-location
                    // handling below.
                    final List<FacebookFriend> fbFriends = FacebookShareUtil.retrieveFacebookFriends();
                    if (fbFriends != null) {
                        final List<LocationShare> locationShares = LocationShareManager.retrieveFriendsLocationsByFriends(fbFriends);
                        //delete table
                        ModelQueries.dropFacebookFriendLocationTable(database);

                        // Every location is compared with every friend, so the cost grows with the
                        // product of the two counts. A friend matched by several locations yields
                        // several filters with the same id, and mFriends keeps the last one.
                        for (LocationShare ls : locationShares) {
                            for (FacebookFriend f : fbFriends) {
                                if (ls.facebook_id.equalsIgnoreCase(f.id)) {
                                    final String profileImageUrl = "https://graph.facebook.com/" + f.id + "/picture?width=100&height=100";
                                    FacebookFriendLocation fbFriendLocation = new FacebookFriendLocation();
                                    // String.hashCode gives a 32-bit int, which may be negative,
                                    // widened to long. That value becomes the marker key suffix,
                                    // the icon cache key, the types filter key and the mFriends
                                    // key.
                                    fbFriendLocation.setId(f.id.hashCode());
                                    fbFriendLocation.setFacebookId(f.id);
                                    fbFriendLocation.setName(f.name);
                                    fbFriendLocation.setProfileUrl(profileImageUrl);
                                    fbFriendLocation.setLatitude(ls.latitude);
                                    fbFriendLocation.setLongitude(ls.longitude);
                                    fbFriendLocation.setUpdatedAt(ls.updatedAt);

                                    // CONFLICT_IGNORE keeps the first row stored for an id.
                                    database.insertWithOnConflict("FacebookFriendLocation", fbFriendLocation.getContentValues(), SQLiteDatabase.CONFLICT_IGNORE);

                                    MapPinCategoryFilter pinFriend = createFriendFilter(context, fbFriendLocation);
                                    list.add(pinFriend);
                                    mFriends.put(fbFriendLocation.getId(), pinFriend);
                                }
                            }
                        }
                    }
                } else {
                    // The offline branch builds filters from previously stored rows, so positions
                    // can be as old as the last online refresh.
                    final List<FacebookFriendLocation> fbFriendLocations = ModelQueries.getFacebookFriendLocations(database);
                    for (FacebookFriendLocation fbFriendLocation : fbFriendLocations) {
                        MapPinCategoryFilter pinFriend = createFriendFilter(context, fbFriendLocation);
                        list.add(pinFriend);
                        mFriends.put(fbFriendLocation.getId(), pinFriend);
                    }
                }
            }
            return list;
        });
    }

    /**
     * Hides every known friend through updateFriendPin. mFriends itself is not changed, so its
     * size stays fixed during the index loop and the friends can be shown again later.
     */
    public void removeFriendsFromMap() {
        for (int index = 0; index < mFriends.size(); index++) {
            MapPinCategoryFilter pinCategoryFilter = mFriends.valueAt(index);
            updateFriendPin(pinCategoryFilter.getId(), false);
        }
    }

    /**
     * updateAt is taken as epoch milliseconds. The pattern "h:mma, MMM d" gives an unpadded hour,
     * minutes, the AM/PM marker, then the short month and day. The replace calls lowercase only
     * the English markers "AM" and "PM", so other locales keep the marker as formatted.
     */
    private String getLastUpdatedTime(Context context, long updatedAt) {
        Date date = new Date(updatedAt);
        SimpleDateFormat sdf = new SimpleDateFormat("h:mma, MMM d", Locale.getDefault());
        return context.getString(R.string.updated) + " " + sdf.format(date).replace("AM", "am").replace("PM", "pm");
    }

    /**
     * Builds the map pin and the filter entry for one friend location. The pin uses the friend id
     * as both entity id and category id, so an icon lookup by category id finds the per-friend
     * icon cached here. It also stores the pin under "3_<id>" and enables the friend in the types
     * filter map.
     */
    private MapPinCategoryFilter createFriendFilter(Context context, FacebookFriendLocation friendLocation) {
        Pin pinFriend = new Pin();
        pinFriend.setName(friendLocation.getName());
        pinFriend.setLatitude(friendLocation.getLatitude());
        pinFriend.setLongitude(friendLocation.getLongitude());
        pinFriend.setIconUrl(friendLocation.getProfileUrl());
        pinFriend.setColor("333333");
        pinFriend.setType(3);
        pinFriend.setCanGroup(false);
        pinFriend.setEntityId(friendLocation.getId());
        pinFriend.setMapPinCategoryId(friendLocation.getId());
        pinFriend.setDescription(getLastUpdatedTime(context, friendLocation.getUpdatedAt()));

        // Icons are drawn once per friend id and then reused, so a changed profile picture is not
        // redrawn while the cache holds the id.
        if (!getPinIconMap().containsKey(friendLocation.getId())) {
            final Bitmap bitmap = createFriendPinIcon(context, pinFriend.getIconUrl());
            final Bitmap pinIcon = composeFriendPinBitmap(context, bitmap);
            getPinIconMap().put(friendLocation.getId(), pinIcon);

            final Bitmap selectedPinIcon = composeSelectedFriendPinBitmap(context, bitmap);
            getSelectedPinIconMap().put(friendLocation.getId(), selectedPinIcon);
        }

        // Reset to true on every rebuild, so a friend hidden earlier starts enabled again after
        // getFacebookFriends runs.
        getTypesFilterMap().put(friendLocation.getId(), true);
        MapPinCategoryFilter pinCategoryFilter = new MapPinCategoryFilter();
        pinCategoryFilter.setId(friendLocation.getId());
        pinCategoryFilter.setName(friendLocation.getName());
        pinCategoryFilter.setImageUrl(friendLocation.getProfileUrl());
        pinCategoryFilter.setColor("333333");
        pinCategoryFilter.setEnabled(getTypesFilterMap().get(friendLocation.getId()));
        // Entity type 3 lets showFriendPins rebuild the marker key "3_<id>" from this filter.
        pinCategoryFilter.setEntityType(3);

        getMarkerMap().put("3_" + friendLocation.getId(), pinFriend);
        return pinCategoryFilter;
    }

    /**
     * Emits each filter's pin one by one through the single add subject and records it as shown.
     * The key is built from entity type and id, which matches the marker keys that
     * createFriendFilter stores.
     */
    public void showFriendPins(List<MapPinCategoryFilter> list) {
        for (MapPinCategoryFilter filter : list) {
            String id = filter.getEntityType() + "_" + filter.getId();
            getAddPinSubject().onNext(getMarkerMap().get(id));
            getPinsOnMap().add(id);
        }
    }

    /**
     * Fetches an icon with a disk cache in the app's cache directory. A cached file is decoded
     * directly, and otherwise the URL is downloaded, decoded and saved as PNG. A null or empty URL
     * returns null, and so does a failed download or decode. The download blocks the calling
     * thread, and Android rejects network access on the main thread.
     */
    private Bitmap baseCreatePinIcon(final Context context, final String iconUrl) {
        Bitmap pinBmp = null;

        if (iconUrl != null && !iconUrl.isEmpty()) {
            // The file name is the decimal hashCode of the URL string, which can be negative, so a
            // name may begin with a minus sign.
            String pinFileName = String.valueOf(iconUrl.hashCode());
            final File pinIconFile = new File(context.getCacheDir(), pinFileName);

            if (pinIconFile.exists()) {
                // decodeFile returns null for an unreadable file, and the create wrappers then
                // fall back to a bundled drawable.
                pinBmp = BitmapFactory.decodeFile(pinIconFile.getAbsolutePath());
            } else {
                try (InputStream webStream = new URL(iconUrl).openStream()) {
                    // If the stream does not decode, pinBmp is null and compress throws. The catch
                    // then removes the unfinished file, so a later call downloads again, and lets
                    // the method return null.
                    pinBmp = BitmapFactory.decodeStream(webStream);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(pinIconFile)) {
                        // PNG is lossless, so the quality argument of 100 has no effect for this
                        // format.
                        pinBmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pinIconFile.delete();
                }
            }
        }
        return pinBmp;
    }

    /**
     * Draws a friend marker in layers. The base is tinted dark grey, the centre oval is drawn with
     * a shader of the profile image, the outline follows, and the round-clipped profile image goes
     * on top. The result is scaled by 1.5. The input bitmap must be non-null, which
     * createFriendPinIcon ensures with its placeholder.
     */
    private Bitmap composeFriendPinBitmap(final Context context, final Bitmap pinBmp) {

        Bitmap pinBase = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_base);
        Bitmap pinOval = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_center);
        Bitmap pinOutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_outline);

        // The photo is scaled to 5 px less than the oval in each dimension, for example 55x55 for
        // a 60x60 oval. Passing false turns off bilinear filtering.
        Bitmap pinIconBmp = Bitmap.createScaledBitmap(pinBmp, (pinOval.getWidth() - 5),
                (pinOval.getHeight() - 5), false);

        Bitmap pinCompositeBmp = Bitmap.createBitmap(pinBase.getWidth(), pinBase.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(pinCompositeBmp);

        Paint baseTint = new Paint();
        baseTint.setStyle(Paint.Style.FILL_AND_STROKE);

        // SRC_ATOP keeps the base drawable's alpha and replaces its colour, so the pin shape stays
        // and turns uniformly dark grey.
        PorterDuffColorFilter tintFilter = new PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_ATOP);
        baseTint.setColorFilter(tintFilter);

        comboImage.drawBitmap(pinBase, 0f, 0f, baseTint);

        // Both offsets subtract the widths, so the oval is centred horizontally and placed as far
        // below the top as it is in from the side. For example, an 80 px wide base with a 60 px
        // oval gives an offset of 10 on both axes.
        int centerScaledWidth = (comboImage.getWidth() - pinOval.getWidth()) / 2;
        int centerScaledHeight = (pinBase.getWidth() - pinOval.getWidth()) / 2;

        // Same placement for the photo. With a 55 px photo on an 80 px base, (80 - 55) / 2 = 12
        // after integer division.
        int iconScaledWidth = (comboImage.getWidth() - pinIconBmp.getWidth()) / 2;
        int iconScaledHeight = (pinBase.getWidth() - pinIconBmp.getWidth()) / 2;

        Paint iconPaint = new Paint();
        iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        iconPaint.setAntiAlias(true);
        BitmapShader bmpShader = new BitmapShader(pinIconBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        iconPaint.setShader(bmpShader);
        comboImage.drawBitmap(pinOval, centerScaledWidth, centerScaledHeight, iconPaint);

        // Round-clipped copy of the profile image
        Bitmap output = Bitmap.createBitmap(pinIconBmp.getWidth(), pinIconBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Radii of half the width and half the height turn the rectangle into an ellipse. The
        // paint's CLAMP shader fills it from the photo starting at the origin, so the output holds
        // the photo inside a circle with transparent corners.
        canvas.drawRoundRect(new RectF(0, 0, pinIconBmp.getWidth(), pinIconBmp.getHeight()), pinIconBmp.getWidth()/2, pinIconBmp.getHeight()/2, iconPaint);

        // The outline is drawn before the round photo, so the photo sits above the outline's edge.
        comboImage.drawBitmap(pinOutline, 0f, 0f, null);
        comboImage.drawBitmap(output, iconScaledWidth, iconScaledHeight, iconPaint);

        // Scaling by 1.5 truncates to int. For example, a 53x80 composite becomes 79x120.
        return Bitmap.createScaledBitmap(pinCompositeBmp, (int)(pinCompositeBmp.getWidth() * 1.5),
                (int)(pinCompositeBmp.getHeight() * 1.5), false);
    }


    /**
     * Selected variant of the friend marker. It uses the selected base and oval drawables, shrinks
     * the photo by 20 px instead of 5, and draws no outline layer. Tint, centring and the final
     * 1.5 scale match composeFriendPinBitmap.
     */
    private Bitmap composeSelectedFriendPinBitmap(final Context context, final Bitmap pinBmp) {
        Bitmap pinBase = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_pin_base);
        Bitmap oval = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_pin_oval);

        Bitmap pinIconBmp = Bitmap.createScaledBitmap(pinBmp, (oval.getWidth() - 20),
                (oval.getHeight() - 20), false);

        Bitmap pinCompositeBmp = Bitmap.createBitmap(pinBase.getWidth(), pinBase.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(pinCompositeBmp);

        Paint baseTint = new Paint();
        baseTint.setStyle(Paint.Style.FILL_AND_STROKE);

        PorterDuffColorFilter tintFilter = new PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_ATOP);
        baseTint.setColorFilter(tintFilter);

        comboImage.drawBitmap(pinBase, 0f, 0f, baseTint);

        int centerScaledWidth = (comboImage.getWidth() - oval.getWidth()) / 2;
        int centerScaledHeight = (pinBase.getWidth() - oval.getWidth()) / 2;

        int iconScaledWidth = (comboImage.getWidth() - pinIconBmp.getWidth()) / 2;
        int iconScaledHeight = (pinBase.getWidth() - pinIconBmp.getWidth()) / 2;

        Paint iconPaint = new Paint();
        iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        iconPaint.setAntiAlias(true);
        BitmapShader bmpShader = new BitmapShader(pinIconBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        iconPaint.setShader(bmpShader);
        comboImage.drawBitmap(oval, centerScaledWidth, centerScaledHeight, iconPaint);

        Bitmap output = Bitmap.createBitmap(pinIconBmp.getWidth(), pinIconBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, pinIconBmp.getWidth(), pinIconBmp.getHeight()), pinIconBmp.getWidth()/2, pinIconBmp.getHeight()/2, iconPaint);

        comboImage.drawBitmap(output, iconScaledWidth, iconScaledHeight, iconPaint);

        return Bitmap.createScaledBitmap(pinCompositeBmp, (int)(pinCompositeBmp.getWidth() * 1.5),
                (int)(pinCompositeBmp.getHeight() * 1.5), false);
    }

    /**
     * Overload that loads all saved pins of the map into the marker map with their icons and
     * enables each saved pin id. Unlike initializeMap, it adds nothing to the shown-keys list, so
     * these pins appear only after updateSavedPins or another caller emits them.
     */
    public Completable initializeSavedPins(Context context, Database database, long mapId) {
        return Completable.fromCallable(() -> {
            String query = "SELECT SavedPinId, Name, Latitude, Longitude, MapPinCategories.IconUrl, MapPinCategories.CanGroup, MapPinCategories.CategoryColor, MapPinCategories.MapPinCategoryName, SavedPin.MapPinCategoryId, 2"
                    + " FROM SavedPin"
                    + " INNER JOIN MapPinCategories ON MapPinCategories.MapPinCategoryId = SavedPin.MapPinCategoryId"
                    + " WHERE MapId = " + mapId;
            Cursor cursor = database.rawQuery(query);
            try {
                while (cursor.moveToNext()) {
                    final long savedPinId = cursor.getLong(0);
                    final String name = cursor.getString(1);
                    final double latitude = cursor.getDouble(2);
                    final double longitude = cursor.getDouble(3);
                    final String iconUrl = cursor.getString(4);
                    boolean canGroup = false;
                    if (cursor.getInt(5) == 1) {
                        canGroup = true;
                    }
                    final String color = cursor.getString(6);
                    final String categoryName = cursor.getString(7);
                    final long savedPinCategoryId = cursor.getLong(8);
                    final int type = cursor.getInt(9);
                    final Pin pin = new Pin();
                    pin.setEntityId(savedPinId);
                    pin.setName(name);
                    pin.setLatitude(latitude);
                    pin.setLongitude(longitude);
                    pin.setIconUrl(iconUrl);
                    pin.setCanGroup(canGroup);
                    pin.setColor(color);
                    pin.setMapPinCategoryName(categoryName);
                    pin.setMapPinCategoryId(savedPinCategoryId);
                    pin.setType(type);

                    // The fields are used directly here. They are the same objects the getters
                    // return, so the caches are shared with initializeMap.
                    if (!mPinIconMap.containsKey(savedPinCategoryId)) {
                        final Bitmap bitmap = createPinIcon(context, iconUrl);
                        final Bitmap pinIcon = composePinBitmap(context, bitmap, color);
                        mPinIconMap.put(savedPinCategoryId, pinIcon);

                        final Bitmap selectedPinIcon = composeSelectedPinBitmap(context, bitmap, color);
                        mSelectedPinIconMap.put(savedPinCategoryId, selectedPinIcon);
                    }

                    mTypesFilterMap.put(savedPinId, true);
                    mMarkerMap.put(type + "_" + savedPinId, pin);
                }
            } finally {
                cursor.close();
            }
            return Completable.complete();
        });
    }

    /**
     * Saves a new saved pin for the map with an id taken from the current time in milliseconds. It
     * then builds its Pin from the map's saved pin category row, stores it under "2_<id>", enables
     * it and records it as shown. Nothing is emitted on the subjects, so the caller adds the
     * marker itself using the returned pin. The icon comes from the category cache filled during
     * map initialization.
     */
    public Pin createSavedPin(Database database, com.bridania.master.model.Map map, String name, double latitude, double longitude) {
        final SavedPin savedPin = new SavedPin();
        savedPin.setId(System.currentTimeMillis());
        savedPin.setName(name);
        savedPin.setMapId(map.getId());
        savedPin.setMapPinCategoryId(map.getSavedPinCategoryId());
        savedPin.setLatitude(latitude);
        savedPin.setLongitude(longitude);
        savedPin.save(database);

        // moveToFirst is not checked, so the map's saved pin category row is expected to exist.
        Cursor cursor = database.rawQuery("SELECT IconUrl, CategoryColor, CanGroup, MapPinCategoryId, MapPinCategoryName FROM MapPinCategories WHERE MapPinCategories.MapPinCategoryId = " + map.getSavedPinCategoryId());
        cursor.moveToFirst();
        final String iconUrl = cursor.getString(0);
        final String color = cursor.getString(1);
        boolean canGroup = false;
        // Grouping is enabled only when CanGroup is exactly 1.
        if (cursor.getInt(2) == 1) {
            canGroup = true;
        }
        final long savedPinCategoryId = cursor.getLong(3);
        final String categoryName = cursor.getString(4);
        cursor.close();

        Pin pin = new Pin();
        pin.setType(2);
        pin.setName(name);
        pin.setIconUrl(iconUrl);
        pin.setColor(color);
        pin.setCanGroup(canGroup);
        pin.setLatitude(latitude);
        pin.setLongitude(longitude);
        pin.setEntityId(savedPin.getId());
        pin.setMapPinCategoryId(savedPinCategoryId);
        pin.setMapPinCategoryName(categoryName);
        getMarkerMap().put("2_" + savedPin.getId(), pin);
        getTypesFilterMap().put(savedPin.getId(), true);
        getPinsOnMap().add("2_" + savedPin.getId());

        return pin;
    }

    /**
     * Returns the map's style JSON, cached under files/map_styles/<appId>/. The first call
     * downloads and saves it, and later calls read the saved file. RxJava's Single does not accept
     * null values, so the null returned when the download fails makes the Single signal an error
     * instead of emitting.
     */
    public Single<String> fetchMapStyleJson(final Context context, final com.bridania.master.model.Map map, int appId) {
        return Single.fromCallable(() -> {
            InputStream inputStream;

            String[] styleUrlPart = map.getStyleUrl().split("/");
            // The name joins the map id and the last URL path segment. For example, map 7 with a
            // URL ending in "/style.json" is cached as "7_style.json", so two maps with the same
            // style file get separate copies.
            String filename = map.getId() + "_" + styleUrlPart[styleUrlPart.length - 1];

            File styleFile = new File(context.getFilesDir() + File.separator + "map_styles" + File.separator + appId + File.separator + filename);

            if (styleFile.exists()) {
                StringBuilder text = new StringBuilder();
                FileInputStream fis = new FileInputStream(styleFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                String line;
                while (( line = reader.readLine()) != null) {
                    // A newline is added after every line read, so the cached text always ends
                    // with "\n". The download branch returns the downloaded text unchanged.
                    text.append(line).append("\n");
                }
                reader.close();

                return  text.toString();
            } else {
                // Creates files/map_styles/<appId> before the write, because FileOutputStream does
                // not create missing directories.
                styleFile.getParentFile().mkdirs();

                inputStream = Utils.download(map.getStyleUrl());

                if (inputStream != null) {
                    String result = Utils.streamToString(inputStream);
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(styleFile));
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    bos.write(result.getBytes());
                    bos.flush();
                    bos.close();
                    return result;
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Returns a stream over the map's KML file, cached under files/map_kmls/<appId>/ with the same
     * "<mapId>_<last URL segment>" naming as the style files. The first call downloads the KML,
     * saves it and then opens the saved copy. The caller owns the returned stream and has to close
     * it.
     */
    public Single<InputStream> fetchKml(final Context context, final com.bridania.master.model.Map map, int appId) {
        return Single.fromCallable(() -> {
            String[] kmlUrlPart = map.getKmlUrl().split("/");
            String filename = map.getId() + "_" + kmlUrlPart[kmlUrlPart.length - 1];

            File kmlFile = new File(context.getFilesDir() + File.separator + "map_kmls" + File.separator + appId + File.separator + filename);

            if (kmlFile.exists()) {
                return new FileInputStream(kmlFile);
            } else {
                kmlFile.getParentFile().mkdirs();

                InputStream is = new URL(map.getKmlUrl()).openStream();

                if (is != null) {
                    // Reads the download line by line and adds a newline after each line, so the
                    // saved file uses "\n" line endings whatever the server sent.
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    try {
                        while ((inputStr = streamReader.readLine()) != null) {
                            responseStrBuilder.append(inputStr);
                            responseStrBuilder.append('\n');
                        }
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(kmlFile));
                        bos.write(responseStrBuilder.toString().getBytes());
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        streamReader.close();
                    }
                    // Opens the saved file instead of returning the network stream, so the first
                    // call and later cached calls both read from the same source.
                    return new FileInputStream(kmlFile);
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Never returns null. When the URL is empty or the icon cannot be fetched or decoded, it
     * returns the bundled parking_full drawable, so the compose methods always get a bitmap to
     * scale.
     */
    public Bitmap createPinIcon(final Context context, final String iconUrl) {
        Bitmap bitmap = baseCreatePinIcon(context, iconUrl);
        if (bitmap == null) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.parking_full);
        }
        return bitmap;
    }

    /**
     * Same as createPinIcon, but it falls back to the friends placeholder drawable when the
     * profile image cannot be fetched.
     */
    private Bitmap createFriendPinIcon(final Context context, final String iconUrl) {
        final Bitmap bitmap = baseCreatePinIcon(context, iconUrl);
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), R.drawable.maps_friends_placeholder);
    }

    /**
     * Draws a category marker in layers. The shadow goes at the bottom centre, then the base
     * tinted with the category colour, the centre oval, the outline, and finally the icon tinted
     * with that same colour. The result is scaled by 1.5. The initialize methods cache this as the
     * normal icon under the category, parking or friend key.
     */
    private Bitmap composePinBitmap(final Context context, final Bitmap pinBmp, String color) {

        Bitmap pinBase = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_base);
        Bitmap pinOval = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_center);
        Bitmap pinOutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_outline);
        Bitmap pinShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_shadow);

        // The icon is shrunk to 15 px less than the oval in each dimension, for example 45x45 for
        // a 60x60 oval.
        Bitmap pinIconBmp = Bitmap.createScaledBitmap(pinBmp, (pinOval.getWidth() - 15),
                (pinOval.getHeight() - 15), false);

        // Normalizes the colour for Color.parseColor. For example, "FF8800" becomes "#FF8800", a
        // value already starting with "#" is kept, and null or empty becomes white.
        if (color == null || color.isEmpty()) {
            color = "#FFFFFF";
        } else if (!color.startsWith("#")) {
            color = "#" + color;
        }

        // Extra height leaves room for the shadow below the pin
        Bitmap pinCompositeBmp = Bitmap.createBitmap(pinBase.getWidth(), pinBase.getHeight() + 6, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(pinCompositeBmp);

        // Centred horizontally and aligned to the bottom of a canvas 6 px taller than the base, so
        // the shadow can extend below the base drawable.
        comboImage.drawBitmap(pinShadow, (comboImage.getWidth() - pinShadow.getWidth()) / 2,
                comboImage.getHeight() - pinShadow.getHeight(), null);

        Paint baseTint = new Paint();
        baseTint.setStyle(Paint.Style.FILL_AND_STROKE);
        baseTint.setAntiAlias(true);
        PorterDuffColorFilter tintFilter = new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        baseTint.setColorFilter(tintFilter);
        comboImage.drawBitmap(pinBase, 0f, 0f, baseTint);

        // Both axes subtract widths, so the oval sits as far below the top as it is in from the
        // side. For example, an 80 px base with a 60 px oval gives 10 on both axes.
        int centerScaledWidth = (pinBase.getWidth() - pinOval.getWidth()) / 2;
        int centerScaledHeight = (pinBase.getWidth() - pinOval.getWidth()) / 2;

        // With an 80 px base and a 45 px icon, (80 - 45) / 2 = 17 after integer division.
        int iconScaledWidth = (pinBase.getWidth() - pinIconBmp.getWidth()) / 2;
        int iconScaledHeight = (pinBase.getWidth() - pinIconBmp.getWidth()) / 2;

        Paint iconPaint = new Paint();
        iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        comboImage.drawBitmap(pinOval, centerScaledWidth, centerScaledHeight, iconPaint);
        comboImage.drawBitmap(pinOutline, 0f, 0f, null);

        // Reusing the tinted paint makes every opaque icon pixel take the category colour under
        // SRC_ATOP, so the icon shows as a single-colour silhouette over the oval.
        comboImage.drawBitmap(pinIconBmp, iconScaledWidth, iconScaledHeight, baseTint);

        return Bitmap.createScaledBitmap(pinCompositeBmp, (int)(pinCompositeBmp.getWidth() * 1.5),
                (int)(pinCompositeBmp.getHeight() * 1.5), false);
    }

    /**
     * Selected variant of composePinBitmap. It uses the selected drawables, shrinks the icon by 45
     * px instead of 15, and adds 12 px of canvas height for the larger shadow. It is public so
     * other code can draw a selected icon outside the caching paths here.
     */
    public Bitmap composeSelectedPinBitmap(final Context context, final Bitmap pinBmp, String color) {
        Bitmap pinBase = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_pin_base);
        Bitmap pinOval = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_pin_oval);
        Bitmap pinOutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_pin_outline);
        Bitmap pinShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_pin_shadow);

        Bitmap pinIconBmp = Bitmap.createScaledBitmap(pinBmp, (pinOval.getWidth() - 45),
                (pinOval.getHeight() - 45), false);

        if (color == null || color.isEmpty()) {
            color = "#FFFFFF";
        } else if (!color.startsWith("#")) {
            color = "#" + color;
        }

        // This height is 12 px above the base, twice the 6 px used for normal pins. The shadow is
        // still bottom-aligned inside this taller canvas.
        Bitmap pinCompositeBmp = Bitmap.createBitmap(pinBase.getWidth(), pinBase.getHeight() + 12, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(pinCompositeBmp);

        comboImage.drawBitmap(pinShadow, (comboImage.getWidth() - pinShadow.getWidth()) / 2,
                comboImage.getHeight() - pinShadow.getHeight(), null);

        Paint baseTint = new Paint();
        baseTint.setStyle(Paint.Style.FILL_AND_STROKE);
        baseTint.setAntiAlias(true);
        PorterDuffColorFilter tintFilter = new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        baseTint.setColorFilter(tintFilter);
        comboImage.drawBitmap(pinBase, 0f, 0f, baseTint);

        int centerScaledWidth = (pinBase.getWidth() - pinOval.getWidth()) / 2;
        int centerScaledHeight = (pinBase.getWidth() - pinOval.getWidth()) / 2;

        int iconScaledWidth = (pinBase.getWidth() - pinIconBmp.getWidth()) / 2;
        int iconScaledHeight = (pinBase.getWidth() - pinIconBmp.getWidth()) / 2;

        Paint iconPaint = new Paint();
        iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        comboImage.drawBitmap(pinOval, centerScaledWidth, centerScaledHeight, iconPaint);
        comboImage.drawBitmap(pinOutline, 0f, 0f, null);

        // Same silhouette tint as the normal pin, so the selected and normal icons of one category
        // share the same colour.
        comboImage.drawBitmap(pinIconBmp, iconScaledWidth, iconScaledHeight, baseTint);

        // Same 1.5 scale with int truncation as the normal pin. The selected icon stays larger by
        // the ratio of its drawables plus the extra shadow margin.
        return Bitmap.createScaledBitmap(pinCompositeBmp, (int)(pinCompositeBmp.getWidth() * 1.5),
                (int)(pinCompositeBmp.getHeight() * 1.5), false);
    }
}
