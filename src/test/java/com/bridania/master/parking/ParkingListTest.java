/*
 * Checks the parking lot list under Robolectric: rows come from the Parking table grouped under
 * letter separators, the search view narrows them, resuming restores them, touch scrolling reaches
 * the last row, and tapping a lot opens its detail screen. launch sets touch mode, builds the
 * activity and waits until the search view or the empty layout becomes visible, which marks the
 * end of loading. rows renders every adapter position through getView rather than reading attached
 * children, so it also sees rows that are off screen. dragUp scrolls the list with synthetic touch
 * events.
 */
package com.bridania.master.parking;

import static com.bridania.master.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bridania.master.R;
import com.bridania.master.database.DatabaseFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParkingListTest {

    private ActivityController<ParkingListActivity> launch() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<ParkingListActivity> controller = Robolectric.buildActivity(ParkingListActivity.class).setup();
        // Either view becoming visible ends the wait, so the same helper serves both a filled and
        // an empty database.
        idleUntil(() -> controller.get().findViewById(R.id.search_view).getVisibility() == View.VISIBLE
                || controller.get().findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * Each row's text, separators in brackets, with the row's id after a colon.
     */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Disabled positions are read as separators whose view is a bare TextView; enabled
            // rows are read from text1 and tagged with the adapter's item id, so Alpha with
            // ParkingId 2 reads Alpha:2.
            rows.add(adapter.isEnabled(i) ? ((TextView) row.findViewById(android.R.id.text1)).getText() + ":" + adapter.getItemId(i)
                    : "[" + ((TextView) row).getText() + "]");
        }
        return rows;
    }

    /**
     * Drags a finger up the list from the given height to its top and holds it still before
     * lifting it, so the list does not fling.
     */
    private static void dragUp(ListView list, float from) {
        // Every event uses start as its down time, so the events form one gesture.
        long start = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 20 ms apart, each one tenth of the distance; with from at 300, the finger
            // passes 270, 240 and so on, reaching 0 at step 10.
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, x, from * (10 - step) / 10, 0));
        }
        // A last move at the same spot, 300 ms after step 10, makes the finger's final speed near
        // zero, and the up event follows at that spot.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 500, MotionEvent.ACTION_MOVE, x, 0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 500, MotionEvent.ACTION_UP, x, 0, 0));
        // Moves the main looper's clock on by a second, so any scrolling still running settles
        // before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Runs in landscape, the shorter height under which the list's end and the search view are
     * checked.
     */
    @Test
    @Config(qualifiers = "land")
    public void listsLotsByNameWithSeparatorsFiltersAndOpensDetail() {
        // The names mix upper and lower case and go in out of order with ids 1 to 4, so the
        // expected list shows sorting that ignores case: Alpha and alpine share the A section.
        DatabaseFactory.getAppDatabase().getWritableDatabase().execSQL("INSERT INTO Parking (ParkingId, ParkingName, ParkingStatus) VALUES"
                + " (1, 'beta', 'Open'), (2, 'Alpha', 'Full'), (3, 'alpine', 'Closed'), (4, 'Cedar', 'Open')");
        ActivityController<ParkingListActivity> controller = launch();
        ParkingListActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        List<String> all = Arrays.asList("[A]", "Alpha:2", "alpine:3", "[B]", "beta:1", "[C]", "Cedar:4");
        assertEquals(all, rows(list));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());

        SearchView searchView = activity.findViewById(R.id.search_view);
        // Matching ignores case: AL keeps Alpha and alpine, and a separator stays only when a row
        // under it matches.
        searchView.setQuery("AL", false);
        assertEquals(Arrays.asList("[A]", "Alpha:2", "alpine:3"), rows(list));
        searchView.setQuery("ce", false);
        assertEquals(Arrays.asList("[C]", "Cedar:4"), rows(list));
        searchView.setQuery("", false);
        assertEquals(all, rows(list));

        // Resuming shows the whole list again and clears the search.
        searchView.setQuery("zzz", false);
        // No name matches zzz, so the separators are gone as well.
        assertTrue(rows(list).isEmpty());
        controller.pause().resume();
        assertEquals(all, rows(list));
        assertEquals("", searchView.getQuery().toString());

        // Scrolled to its end by touch, the list shows its last row whole above the search view.
        // The finger starts on the list just above the search view.
        for (int drag = 0; drag < 3 && list.canScrollList(1); drag++) {
            // The search view's top minus the list's top gives the point in the list's own
            // coordinates, since the list reads touch positions relative to itself.
            dragUp(list, searchView.getTop() - list.getTop() - 1);
        }
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        View lastRow = list.getChildAt(list.getChildCount() - 1);
        // The row's bottom is relative to the list, so the list's top is added before comparing it
        // with the search view's top.
        assertTrue(list.getTop() + lastRow.getBottom() <= searchView.getTop());

        // Position 4 counts [A], Alpha, alpine and [B] before it, so it is beta, whose ParkingId
        // is 1.
        shadowOf(list).performItemClick(4);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParkingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1L, detail.getLongExtra("parking_id", 0));
        // Built from the captured intent, so the detail screen receives the same parking_id extra.
        ParkingDetailActivity detailActivity = Robolectric.buildActivity(ParkingDetailActivity.class, detail).setup().get();
        assertEquals("beta", detailActivity.getTitle().toString());
        assertEquals("Open", ((TextView) detailActivity.findViewById(R.id.parking_status)).getText().toString());
    }

    @Test
    public void emptyDatabaseShowsEmptyLayout() {
        // With no rows inserted, launch returns once the empty layout shows, while the search view
        // stays hidden.
        ParkingListActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_view).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
