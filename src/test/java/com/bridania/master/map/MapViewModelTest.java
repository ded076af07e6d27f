/*
 * Tests MapViewModel, which turns database rows, parking JSON, cached downloads and friends'
 * shared locations into Pin markers, pin icons and filter entries. Each test starts from a new
 * view model, and three of them seed map 1 with TestSupport.fillMap; every initialise call is
 * blocked on so that its results are in place before the checks. Markers are keyed by entity type
 * and entity id joined by an underscore, with 0 for POIs, 1 for stages, 2 for saved pins, 3 for
 * friends and 4 for parking. Pins that filter updates show or hide are read off the add and delete
 * subjects through emitted.
 */
package com.bridania.master.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.bridania.locationshare.LocationShareServer;
import com.bridania.master.R;
import com.bridania.master.TestSupport;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.map.filter.models.MapPinCategoryFilter;
import com.bridania.master.map.models.Pin;
import com.bridania.master.model.Map;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.Utils;
import com.facebook.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class MapViewModelTest {

    private Application context;
    private Database database;
    private MapViewModel viewModel;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        database = DatabaseFactory.getAppDatabase();
        viewModel = new MapViewModel();
    }

    private Map map(long id) {
        // Looks the map up through ModelCore by id, because the view model methods take a Map
        // model rather than an id.
        return (Map) ModelCore.getCore().requestModel(Model.ModelType.MAP, id);
    }

    private static <T> List<T> emitted(io.reactivex.Observable<T> subject, Runnable action) {
        // Subscribes before running the action and disposes right after, so the list holds what
        // the subject delivered in that window; values stay readable after disposal.
        TestObserver<T> observer = subject.test();
        action.run();
        observer.dispose();
        return observer.values();
    }

    /**
     * The widest run of pixels that the icon covers between the white of the pin's oval.
     */
    private static int iconWidth(Bitmap pin) {
        int widest = 0;
        for (int y = 0; y < pin.getHeight(); y++) {
            // Reset for each row: a run is counted only between two white pixels on the same row,
            // so pixels before the first white or after the last are ignored.
            int lastWhite = -1;
            for (int x = 0; x < pin.getWidth(); x++) {
                if (pin.getPixel(x, y) == Color.WHITE) {
                    if (lastWhite >= 0) {
                        // Example: white pixels at x = 3 and x = 10 leave a run of 10 - 3 - 1 = 6
                        // pixels between them.
                        widest = Math.max(widest, x - lastWhite - 1);
                    }
                    lastWhite = x;
                }
            }
        }
        return widest;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void parkingDataBecomesParkingPinsFilteredByStatus() {
        // Four lots of two types: the statuses differ in letter case, and West lies only on map 2,
        // so map 1 gets three lots.
        String json = "{\"Parkings\": [{\"Parking\": ["
                + "{\"ParkingId\": 1, \"ParkingName\": \"North\", \"Lat\": 51.5, \"Long\": -0.1, \"ParkingStatus\": \"open\", \"ParkingTypeId\": 7, \"MapIds\": [1]},"
                + "{\"ParkingId\": 2, \"ParkingName\": \"South\", \"Lat\": 51.4, \"Long\": -0.2, \"ParkingStatus\": \"Closed\", \"ParkingTypeId\": 7, \"MapIds\": [1, 3]},"
                + "{\"ParkingId\": 3, \"ParkingName\": \"East\", \"Lat\": 51.3, \"Long\": -0.3, \"ParkingStatus\": \"FULL\", \"ParkingTypeId\": 8, \"MapIds\": [1]},"
                + "{\"ParkingId\": 4, \"ParkingName\": \"West\", \"Lat\": 51.2, \"Long\": -0.4, \"ParkingStatus\": \"Closed\", \"ParkingTypeId\": 7, \"MapIds\": [2]}]},"
                + "{\"ParkingTypes\": [{\"ParkingTypeId\": 7, \"ParkingTypeColor\": \"00AA00\"}, {\"ParkingTypeId\": 8, \"ParkingTypeColor\": \"#AA0000\"}]}]}";
        viewModel.saveParkingData(json).blockingAwait();
        viewModel.initializeParkingMap(context, database, 1).blockingAwait();

        // Lots are keyed 4_ plus the parking id; West (id 4) is absent because it is not on map 1.
        assertEquals(new HashSet<>(Arrays.asList("4_1", "4_2", "4_3")), viewModel.getMarkerMap().keySet());
        Pin south = viewModel.getMarkerMap().get("4_2");
        assertEquals("South", south.getName());
        assertEquals(4, south.getType());
        // The colour comes from the lot's parking type and is kept as written, with no # added.
        assertEquals("00AA00", south.getColor());
        assertEquals(context.getString(R.string.parking_open), viewModel.getMarkerMap().get("4_1").getMapPinCategoryName());
        assertEquals(context.getString(R.string.parking_closed), south.getMapPinCategoryName());
        assertEquals(context.getString(R.string.parking_full), viewModel.getMarkerMap().get("4_3").getMapPinCategoryName());
        // Icons are keyed by status rather than by type, with negative ids: -1 for North's open
        // status, -2 for South's closed status and -3 for East's full status.
        assertEquals(new HashSet<>(Arrays.asList(-1L, -2L, -3L)), viewModel.getPinIconMap().keySet());
        assertEquals(viewModel.getPinIconMap().keySet(), viewModel.getSelectedPinIconMap().keySet());
        // North (open) and South (closed) share a type colour: the pins tell their status apart.
        assertFalse(viewModel.getPinIconMap().get(-1L).sameAs(viewModel.getPinIconMap().get(-2L)));
        assertFalse(viewModel.getSelectedPinIconMap().get(-1L).sameAs(viewModel.getSelectedPinIconMap().get(-2L)));
        // A selected pin's icon is at least as large as the unselected one.
        assertTrue(iconWidth(viewModel.getSelectedPinIconMap().get(-1L)) >= iconWidth(viewModel.getPinIconMap().get(-1L)));

        // Every parking filter carries entity type 4 and starts enabled.
        for (MapPinCategoryFilter filter : viewModel.getMapPinCategories(context)) {
            assertEquals(4, filter.getEntityType());
            assertTrue(filter.isEnabled());
        }

        // Hiding closed lots removes only South, as West is not on this map; showing them again
        // adds South back.
        assertEquals(Arrays.asList(south), emitted(viewModel.getDeletePinSubject(), () -> viewModel.updateParkingCategory(MapViewModel.STATUS_CLOSED, false)));
        // Index 1 of the filter list is the closed status.
        assertFalse(viewModel.getMapPinCategories(context).get(1).isEnabled());
        assertEquals(Arrays.asList(south), emitted(viewModel.getAddPinSubject(), () -> viewModel.updateParkingCategory(MapViewModel.STATUS_CLOSED, true)));
        // Hiding full lots removes East alone.
        assertEquals(Arrays.asList(viewModel.getMarkerMap().get("4_3")),
                emitted(viewModel.getDeletePinSubject(), () -> viewModel.updateParkingCategory(MapViewModel.STATUS_FULL, false)));
    }

    @Test
    public void parkingOnAMapWithCategoriesKeepsItsOwnIconsAndFilters() {
        TestSupport.fillMap();
        // This category has no colour, and its id 2 is used below to check that hiding it leaves
        // the parking filters alone.
        database.getWritableDatabase().execSQL("INSERT INTO MapPinCategories (MapPinCategoryId, MapPinCategoryName, SortOrder) VALUES (2, 'Bars', 4)");
        // Pub sits in category 2 and has no pin type.
        database.getWritableDatabase().execSQL("INSERT INTO POI VALUES (103, 'Pub', 1, 2, 2, NULL, '[1]')");
        viewModel.saveParkingData("{\"Parkings\": [{\"Parking\": [{\"ParkingId\": 10, \"ParkingName\": \"Lot\", \"Lat\": 1, \"Long\": 2,"
                + " \"ParkingStatus\": \"Closed\", \"ParkingTypeId\": 7, \"MapIds\": [1]}]}, {\"ParkingTypes\": [{\"ParkingTypeId\": 7, \"ParkingTypeColor\": \"00AA00\"}]}]}").blockingAwait();
        viewModel.initializeMap(context, database, 1).blockingAwait();
        viewModel.initializeMapPinCategories(database, 1).blockingAwait();
        // The parking step runs last, after map pins and categories have already filled the icon
        // map.
        viewModel.initializeParkingMap(context, database, 1).blockingAwait();

        // Lot 10 and the Food category (id 10) each show their own icon.
        Pin lot = viewModel.getMarkerMap().get("4_10");
        Pin grill = viewModel.getMarkerMap().get("0_100");
        assertNotSame(viewModel.getPinIconMap().get(lot.getMapPinCategoryId()), viewModel.getPinIconMap().get(grill.getMapPinCategoryId()));

        // Hiding the Bars category (id 2) leaves the closed lots shown.
        viewModel.updateCategory(database, 2, 1, false);
        // Index 1, the closed status, is still enabled.
        assertTrue(viewModel.getMapPinCategories(context).get(1).isEnabled());
    }

    @Test
    public void mapPinsAndFilterStateStartEnabled() {
        TestSupport.fillMap();
        viewModel.initializeMap(context, database, 1).blockingAwait();
        viewModel.initializeMapPinCategories(database, 1).blockingAwait();
        viewModel.initializeSavedPins(database, 1, 12).blockingAwait();

        // POI 102 lies only on map 2, so map 1 shows two POIs, one stage and one saved pin, and
        // each of them is on the map.
        assertEquals(new HashSet<>(Arrays.asList("0_100", "0_101", "1_200", "2_300")), viewModel.getMarkerMap().keySet());
        assertEquals(new HashSet<>(viewModel.getMarkerMap().keySet()), new HashSet<>(viewModel.getPinsOnMap()));
        assertEquals("Main", viewModel.getMarkerMap().get("1_200").getName());
        assertEquals(12, viewModel.getMarkerMap().get("2_300").getMapPinCategoryId());
        // There is one icon per category: Food, Stages and Saved.
        assertEquals(new HashSet<>(Arrays.asList(10L, 11L, 12L)), viewModel.getPinIconMap().keySet());
        assertEquals(viewModel.getPinIconMap().keySet(), viewModel.getSelectedPinIconMap().keySet());
        for (long id : new long[]{10, 11, 12}) {
            assertTrue(viewModel.getCategoryFilterMap().get(id));
        }
        // The type filter mixes pin type ids (1000, 1001) with the saved pin id (300), and each
        // starts enabled.
        for (long id : new long[]{1000, 1001, 300}) {
            assertTrue(viewModel.getTypesFilterMap().get(id));
        }

        // The second form registers saved pins without showing them.
        MapViewModel other = new MapViewModel();
        other.initializeSavedPins(context, database, 1).blockingAwait();
        assertEquals(new HashSet<>(Arrays.asList("2_300")), other.getMarkerMap().keySet());
        assertTrue(other.getPinsOnMap().isEmpty());
        // The saved pin is still entered in the type filter, enabled.
        assertTrue(other.getTypesFilterMap().get(300));
    }

    @Test
    public void savedPinsAreStoredListedAndToggled() {
        TestSupport.fillMap();
        viewModel.initializeMap(context, database, 1).blockingAwait();
        viewModel.initializeSavedPins(database, 1, 12).blockingAwait();

        // The new row takes map 1's saved pin category, 12; its id comes from the insert, so the
        // query reads it back by that id.
        Pin pin = viewModel.createSavedPin(database, map(1), "Car", 7, 8);
        Cursor cursor = database.rawQuery("SELECT Name, MapId, MapPinCategoryId, Latitude FROM SavedPin WHERE SavedPinId = " + pin.getEntityId());
        assertTrue(cursor.moveToFirst());
        assertEquals("Car", cursor.getString(0));
        assertEquals(1, cursor.getLong(1));
        assertEquals(12, cursor.getLong(2));
        assertEquals(7, cursor.getDouble(3), 0);
        cursor.close();
        // The same Pin object is registered as a marker and is shown at once.
        assertSame(pin, viewModel.getMarkerMap().get("2_" + pin.getEntityId()));
        assertTrue(viewModel.getPinsOnMap().contains("2_" + pin.getEntityId()));

        MapPinCategoryFilter category = viewModel.getSavedPinCategory(database, 1);
        assertEquals(12, category.getId());
        assertEquals(2, category.getEntityType());
        // Map 2 has no Maps row, so it has no saved pin category and the call gives null.
        assertNull(viewModel.getSavedPinCategory(database, 2));

        // Both saved pins on map 1 are listed, the new one first.
        List<MapPinCategoryFilter> savedPins = viewModel.getSavedPins(database, 1);
        assertEquals("Car", savedPins.get(0).getName());
        assertEquals("Tent", savedPins.get(1).getName());
        assertTrue(savedPins.get(1).isEnabled());

        Pin tent = viewModel.getMarkerMap().get("2_300");
        // Turning saved pin 300 off emits its Pin on the delete subject and removes it from the
        // shown set, and its list entry becomes disabled.
        assertEquals(Arrays.asList(tent), emitted(viewModel.getDeletePinSubject(), () -> viewModel.updateSavedPins(300, false)));
        assertFalse(viewModel.getPinsOnMap().contains("2_300"));
        assertFalse(viewModel.getSavedPins(database, 1).get(1).isEnabled());
        assertEquals(Arrays.asList(tent), emitted(viewModel.getAddPinSubject(), () -> viewModel.updateSavedPins(300, true)));
        assertTrue(viewModel.getPinsOnMap().contains("2_300"));
        // Removing the new pin emits it for deletion and takes it off the map.
        assertEquals(Arrays.asList(pin), emitted(viewModel.getDeletePinSubject(), () -> viewModel.removeSavedPin(pin.getEntityId())));
        assertFalse(viewModel.getPinsOnMap().contains("2_" + pin.getEntityId()));
    }

    @Test
    public void styleAndKmlAreDownloadedOnceThenReadFromCache() throws Exception {
        File served = Files.createTempDirectory("served").toFile();
        File style = new File(served, "dark.json");
        File kml = new File(served, "site.kml");
        Files.write(style.toPath(), "{\"style\": 1}".getBytes(StandardCharsets.UTF_8));
        // The KML ends its first line with CRLF, to show that it comes back with \n line ends.
        Files.write(kml.toPath(), "<kml>\r\n</kml>".getBytes(StandardCharsets.UTF_8));
        // The map's style and KML URLs point at local files through file: URIs, so fetching reads
        // them as it would a download.
        database.getWritableDatabase().execSQL("INSERT INTO Maps (MapId, StyleUrl, KmlUrl) VALUES (5, ?, ?)",
                new Object[]{style.toURI().toString(), kml.toURI().toString()});
        // Cache paths sit under the active app's id.
        int appId = PreferencesFactory.getActiveAppPreferences().getAppId();

        assertEquals("{\"style\": 1}", viewModel.fetchMapStyleJson(context, map(5), appId).blockingGet());
        File cachedStyle = new File(context.getFilesDir(), "map_styles/" + appId + "/5_dark.json");
        assertTrue(cachedStyle.exists());
        InputStream firstKml = viewModel.fetchKml(context, map(5), appId).blockingGet();
        // Each line is read back ending in \n: the CRLF becomes \n and a final \n is added.
        assertEquals("<kml>\n</kml>\n", Utils.streamToString(firstKml));
        assertTrue(new File(context.getFilesDir(), "map_kmls/" + appId + "/5_site.kml").exists());

        // With the source files gone, the next fetches can only come from the cache.
        style.delete();
        kml.delete();
        // Read from the cache, the style gains a trailing \n that the downloaded text did not
        // have.
        assertEquals("{\"style\": 1}\n", viewModel.fetchMapStyleJson(context, map(5), appId).blockingGet());
        assertEquals("<kml>\n</kml>\n", Utils.streamToString(viewModel.fetchKml(context, map(5), appId).blockingGet()));
    }

    @Test
    public void friendsLocationsAreStoredOnlineAndReadOffline() throws Exception {
        Facebook.registerAccount("me");
        Facebook.addFriend("f1", "Zoe");
        Facebook.addFriend("f2", "Adam");
        Facebook.addFriend("f3", "Quiet");
        // The third friend shares no location, so only two friends are returned below.
        LocationShareServer.shareLocation("f1", 51.5, -0.1, 1700000000000L);
        LocationShareServer.shareLocation("f2", 52.5, -1.1, 1700000100000L);
        Facebook.logIn(new FacebookLogin());
        TestSupport.cacheProfilePicture("f1");
        TestSupport.cacheProfilePicture("f2");

        // With the third argument false, no friends are returned even though two have shared
        // locations.
        assertTrue(viewModel.getFacebookFriends(context, true, false).blockingGet().isEmpty());
        List<MapPinCategoryFilter> friends = viewModel.getFacebookFriends(context, true, true).blockingGet();
        // Only the friends with a shared location come back, in this order, as filters of entity
        // type 3.
        assertEquals(Arrays.asList("Zoe", "Adam"), names(friends));
        assertEquals(3, friends.get(0).getEntityType());
        // Fetching online stores one location row for each located friend.
        assertEquals(2, database.rawQuery("SELECT * FROM FacebookFriendLocation").getCount());
        assertEquals(2, viewModel.getFriendsMap().size());

        // A friend's entity id is the hash code of the friend's id string, so the marker key is 3_
        // plus that hash.
        long zoe = "f1".hashCode();
        Pin zoePin = viewModel.getMarkerMap().get("3_" + zoe);
        // Showing the list emits one added pin per friend.
        assertEquals(2, emitted(viewModel.getAddPinSubject(), () -> viewModel.showFriendPins(friends)).size());
        assertEquals(Arrays.asList(zoePin), emitted(viewModel.getDeletePinSubject(), () -> viewModel.updateFriendPin(zoe, false)));
        assertFalse(viewModel.getFriendsMap().get(zoe).isEnabled());
        // Removing friends emits a delete for both of them, including the one already hidden.
        assertEquals(2, emitted(viewModel.getDeletePinSubject(), viewModel::removeFriendsFromMap).size());
        assertFalse(viewModel.getPinsOnMap().contains("3_" + zoe));

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the new view model has to read the rows stored above, and it
        // returns the same names in the same order.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        Facebook.registerAccount("me");
        assertEquals(Arrays.asList("Zoe", "Adam"), names(new MapViewModel().getFacebookFriends(context, true, true).blockingGet()));
    }

    private static List<String> names(List<MapPinCategoryFilter> filters) {
        List<String> names = new ArrayList<>();
        for (MapPinCategoryFilter filter : filters) {
            names.add(filter.getName());
        }
        return names;
    }

    /**
     * Success and cancel do nothing, while an error fails the test at once.
     */
    private static class FacebookLogin implements Facebook.LoginCallback {
        @Override
        public void onSuccess(String accessToken) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(Exception error) {
            throw new AssertionError(error);
        }
    }
}
