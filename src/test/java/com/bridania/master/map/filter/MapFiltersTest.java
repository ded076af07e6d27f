/*
 * Drives the map filter screen under Robolectric and checks three things: category, type,
 * saved-pin and friend rows toggle their checkboxes, each toggle sends the affected pins through
 * the MapViewModel's add and delete subjects and updates its filter maps, and tracker hits are
 * recorded. Before each test, launch clears the trackers, fills the map data, registers an account
 * with two friends who share locations, caches their pictures and only then opens the activity for
 * map 1. open also fetches the activity's view model, so it must be called again whenever a fresh
 * activity is built. The helpers rows, tap and tapBackArrow read and click views as a user would.
 */
package com.bridania.master.map.filter;

import static com.bridania.master.TestSupport.AGGREGATE_TRACKING_ID;
import static com.bridania.master.TestSupport.forgetTrackers;
import static com.bridania.master.TestSupport.hits;
import static com.bridania.master.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridania.locationshare.LocationShareServer;
import com.bridania.master.R;
import com.bridania.master.TestSupport;
import com.bridania.master.map.MapViewModel;
import com.bridania.master.map.models.Pin;
import com.bridania.master.view.FestToggle;
import com.facebook.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class MapFiltersTest {

    /**
     * Replaced on every call to open; the helpers always search the latest activity's views.
     */
    private MapFiltersActivity activity;
    /**
     * Scoped to the activity, so a new instance is taken each time open builds an activity, and
     * observers on an older one see nothing further.
     */
    private MapViewModel viewModel;

    @Before
    public void launch() throws Exception {
        // Called first, so tracker hits from an earlier test do not reach this test's assertions
        // on hits and lastEvent.
        forgetTrackers();
        TestSupport.fillMap();
        // The account and the two friends, ids f1 and f2, provide the friend rows and friend pins
        // that the sharing test checks.
        Facebook.registerAccount("me");
        Facebook.addFriend("f1", "Zoe");
        Facebook.addFriend("f2", "Adam");
        // Both friends share a location before the screen opens, so turning sharing on later can
        // place one pin per friend.
        LocationShareServer.shareLocation("f1", 51.5, -0.1, 1700000000000L);
        LocationShareServer.shareLocation("f2", 52.5, -1.1, 1700000100000L);
        TestSupport.cacheProfilePicture("f1");
        TestSupport.cacheProfilePicture("f2");
        // Runs last, so the activity starts with all of the data above already in place.
        open();
    }

    /**
     * Opens the filters of map 1.
     */
    private void open() {
        // The map id goes in as a long extra under MapFiltersFragment.MAP_ID; every test here
        // checks the filters of map 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapFiltersActivity.class).putExtra(MapFiltersFragment.MAP_ID, 1L);
        activity = Robolectric.buildActivity(MapFiltersActivity.class, intent).setup().get();
        // The category rows fill in after setup, so this waits until the categories list has at
        // least one attached row before any test reads it.
        idleUntil(() -> !rows(R.id.points_of_interest_recylerview).isEmpty());
        // Fetched after setup, so it is the instance held by the activity just created.
        viewModel = ViewModelProviders.of(activity).get(MapViewModel.class);
    }

    /**
     * Each row's name with + when its checkbox is checked, - when not.
     */
    private List<String> rows(int recyclerId) {
        List<String> rows = new ArrayList<>();
        RecyclerView recyclerView = activity.findViewById(recyclerId);
        // Only attached child views are read, not the adapter, so this reflects what is on screen;
        // a recycler not yet in the layout gives an empty list instead of throwing, which lets
        // callers poll for it.
        for (int i = 0; recyclerView != null && i < recyclerView.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) recyclerView.getChildAt(i);
            // Each row is read with the name TextView as its first child and the CheckBox as its
            // second; a checked Stages row reads Stages+.
            rows.add(((TextView) row.getChildAt(0)).getText() + (((CheckBox) row.getChildAt(1)).isChecked() ? "+" : "-"));
        }
        return rows;
    }

    /**
     * Clicks the first attached row whose name matches exactly, then calls idleUntil before
     * returning; a name with no attached row fails the test with an AssertionError instead of
     * doing nothing.
     */
    private void tap(int recyclerId, String name) {
        RecyclerView recyclerView = activity.findViewById(recyclerId);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(name)) {
                row.performClick();
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    /**
     * Taps the back arrow in the toolbar of the screen on top.
     */
    private void tapBackArrow() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content frame is the screen added most recently, so with a types
        // list open its toolbar is used rather than the categories screen's.
        Toolbar toolbar = content.getChildAt(content.getChildCount() - 1).findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation arrow is the toolbar's ImageButton child; each ImageButton found is
            // clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idleUntil(() -> true);
    }

    private Map<String, String> lastEvent() {
        // The most recent hit sent to the aggregate tracking id; with no hits, get(-1) throws
        // IndexOutOfBoundsException.
        List<Map<String, String>> hits = hits(AGGREGATE_TRACKING_ID);
        return hits.get(hits.size() - 1);
    }

    @Test
    public void categoriesToggleOrOpenTheirTypesOrTheSavedPins() {
        int categories = R.id.points_of_interest_recylerview;
        // All three categories start checked.
        assertEquals(Arrays.asList("Stages+", "Food+", "Saved+"), rows(categories));

        // Subscribed before the first tap so both TestObservers record every list pushed
        // afterwards; values are indexed in emission order across the whole test, so get(1) and
        // get(2) below pick later emissions.
        TestObserver<List<Pin>> deleted = viewModel.getDeletePinListSubject().test();
        TestObserver<List<Pin>> added = viewModel.getAddPinListSubject().test();
        // Unchecking Stages removes its pin from the map and turns off the category filter entry
        // for 11.
        tap(categories, "Stages");
        assertEquals(Arrays.asList("Stages-", "Food+", "Saved+"), rows(categories));
        assertEquals(Arrays.asList(viewModel.getMarkerMap().get("1_200")), deleted.values().get(0));
        assertFalse(viewModel.getCategoryFilterMap().get(11));
        // The filter event carries the category name as its label and 0 as its value when the
        // category is unchecked.
        assertEquals(Arrays.asList("Map Site", "Filter", "Stages", "0"),
                Arrays.asList(lastEvent().get("&ec"), lastEvent().get("&ea"), lastEvent().get("&el"), lastEvent().get("&ev")));
        // A second tap checks the category again, sending the same pin through the add subject and
        // setting its filter entry back to true.
        tap(categories, "Stages");
        assertEquals(Arrays.asList(viewModel.getMarkerMap().get("1_200")), added.values().get(1));
        assertTrue(viewModel.getCategoryFilterMap().get(11));

        // Food opens its types list, headed Food, instead of toggling; it is still checked when
        // the list closes.
        tap(categories, "Food");
        assertEquals("Food", ((TextView) activity.findViewById(R.id.type_name_label)).getText().toString());
        assertEquals(Arrays.asList("Pizza+", "Burgers+"), rows(R.id.types_recyclerview));
        tap(R.id.types_recyclerview, "Pizza");
        assertEquals(Arrays.asList("Pizza-", "Burgers+"), rows(R.id.types_recyclerview));
        // Unchecking a type removes only that type's pin and clears its entry in the types filter
        // map.
        assertEquals(Arrays.asList(viewModel.getMarkerMap().get("0_101")), deleted.values().get(2));
        assertFalse(viewModel.getTypesFilterMap().get(1001));
        assertEquals("Pizza", lastEvent().get("&el"));
        // The back arrow on a types list returns to the categories, which keep the state they had
        // before.
        tapBackArrow();
        idleUntil(() -> activity.findViewById(R.id.types_recyclerview) == null);
        assertEquals(Arrays.asList("Stages+", "Food+", "Saved+"), rows(categories));

        // Saved opens a list of the saved pins, here a single Tent row.
        tap(categories, "Saved");
        assertEquals("Saved", ((TextView) activity.findViewById(R.id.type_name_label)).getText().toString());
        assertEquals(Arrays.asList("Tent+"), rows(R.id.types_recyclerview));
        tap(R.id.types_recyclerview, "Tent");
        assertEquals(Arrays.asList("Tent-"), rows(R.id.types_recyclerview));
        // Unchecking a saved pin removes its key from the pins on the map.
        assertFalse(viewModel.getPinsOnMap().contains("2_300"));
        // System back closes the types list just as the arrow does.
        activity.onBackPressed();
        idleUntil(() -> activity.findViewById(R.id.types_recyclerview) == null);

        // On the list itself the arrow closes the screen, as back does.
        tapBackArrow();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginAndSharingShowFriendsAndTheirPins() {
        // Before login only the login button shows; the sharing controls and the friends list stay
        // hidden.
        View loginButton = activity.findViewById(R.id.facebook_login_btn);
        View shareLayout = activity.findViewById(R.id.map_filter_location_share);
        FestToggle shareSwitch = activity.findViewById(R.id.map_filter_location_toggle);
        assertEquals(View.VISIBLE, loginButton.getVisibility());
        assertEquals(View.GONE, shareLayout.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.friends_list).getVisibility());

        loginButton.performClick();
        // The wait ends once both friends have reached the view model's friends map.
        idleUntil(() -> viewModel.getFriendsMap().size() == 2);
        assertEquals(View.GONE, loginButton.getVisibility());
        assertEquals(View.VISIBLE, shareLayout.getVisibility());
        assertFalse(shareSwitch.isChecked());
        // The connect event need not be the last hit, so any recorded hit may match.
        assertTrue(hits(AGGREGATE_TRACKING_ID).stream()
                .anyMatch(hit -> "Connect Account".equals(hit.get("&ea")) && "Facebook".equals(hit.get("&el"))));

        // Turning sharing on sends an On event, then the friends list fills in, with every friend
        // checked.
        shareSwitch.performClick();
        assertTrue(shareSwitch.isChecked());
        assertEquals("On", lastEvent().get("&el"));
        idleUntil(() -> rows(R.id.friends_recylerview).size() == 2);
        assertEquals(Arrays.asList("Adam+", "Zoe+"), rows(R.id.friends_recylerview));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friends_list).getVisibility());
        // Friend pins are keyed as 3_ followed by the friend id's String hashCode.
        assertTrue(viewModel.getPinsOnMap().contains("3_" + "f1".hashCode()));
        assertTrue(viewModel.getPinsOnMap().contains("3_" + "f2".hashCode()));

        // Subscribes to the single-pin delete subject here, so only deletions after this point are
        // recorded.
        TestObserver<Pin> deleted = viewModel.getDeletePinSubject().test();
        // Unchecking one friend deletes exactly that friend's pin.
        tap(R.id.friends_recylerview, "Zoe");
        assertEquals(Arrays.asList("Adam+", "Zoe-"), rows(R.id.friends_recylerview));
        assertEquals(Arrays.asList(viewModel.getMarkerMap().get("3_" + "f1".hashCode())), deleted.values());

        // Opened again, the filters show the friends and their pins while sharing stays on.
        open();
        // The new activity shows both friends checked again, so the unchecked friend from before
        // is not kept across openings.
        assertEquals(Arrays.asList("Adam+", "Zoe+"), rows(R.id.friends_recylerview));
        assertTrue(viewModel.getPinsOnMap().contains("3_" + "f1".hashCode()));
        assertTrue(viewModel.getPinsOnMap().contains("3_" + "f2".hashCode()));

        // A fresh observer is needed because open replaced the view model the previous one
        // watched.
        deleted = viewModel.getDeletePinSubject().test();
        // Looked up again because open built a new activity.
        shareSwitch = activity.findViewById(R.id.map_filter_location_toggle);
        shareSwitch.performClick();
        assertFalse(shareSwitch.isChecked());
        assertEquals("Off", lastEvent().get("&el"));
        assertEquals(View.GONE, activity.findViewById(R.id.friends_list).getVisibility());
        // Turning sharing off deletes the pins of both friends, one emission each.
        assertEquals(2, deleted.values().size());
    }
}
