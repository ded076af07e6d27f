/*
 * Drives CategoryListActivity against three seeded categories and checks the listing, the
 * collapsing toolbar text, a failed load and the confirm dialog. The categories load after setup
 * returns, through work handed back to the main looper, so the checks wait with idleUntil until
 * the recycler shows the rows. Selections are read back from the user database's SelectedCategory
 * table. Analytics come from the newest hit of the aggregate tracker, and cached trackers are
 * cleared first so that hits from earlier tests do not mix in.
 */
package com.bridania.master.categories;

import static com.bridania.master.TestSupport.AGGREGATE_TRACKING_ID;
import static com.bridania.master.TestSupport.forgetTrackers;
import static com.bridania.master.TestSupport.hits;
import static com.bridania.master.TestSupport.idleUntil;
import static com.bridania.master.TestSupport.screenViewSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.onboarding.OnboardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

    private CategoryListActivity activity;
    private RecyclerView recyclerView;

    @Before
    public void launch() {
        forgetTrackers();
        DatabaseFactory.getAppDatabase().getWritableDatabase().execSQL(
                "INSERT INTO Categories VALUES (1, 'Music', 0), (2, 'Rock', 1), (3, 'Food', 0)");
        activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        recyclerView = activity.findViewById(R.id.category_list_recycler);
        // Waits until all three rows are laid out, because the list is filled after setup has
        // returned.
        idleUntil(() -> recyclerView.getChildCount() == 3);
    }

    private TextView row(int position) {
        // Each row's item view is itself the TextView, so the child at a position is cast
        // directly; this works only for rows that are laid out.
        return (TextView) recyclerView.getChildAt(position);
    }

    private List<Long> selectedDirtyCategories() {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = DatabaseFactory.getUserDatabase().rawQuery(
                "SELECT CategoryId FROM SelectedCategory WHERE IsSelected = 1 AND IsDirty = 1 ORDER BY CategoryId");
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    private Map<String, String> lastHit() {
        List<Map<String, String>> hits = hits(AGGREGATE_TRACKING_ID);
        return hits.get(hits.size() - 1);
    }

    @Test
    public void listsEveryCategoryAndHidesBodyWhenCollapsed() {
        assertEquals("Music", row(0).getText().toString());
        assertEquals("Rock", row(1).getText().toString());
        assertEquals("Food", row(2).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(screenViewSent("Category List"));

        View bodyText = activity.findViewById(R.id.toolbar_body_text);
        assertEquals(View.VISIBLE, bodyText.getVisibility());
        AppBarLayout appBarLayout = activity.findViewById(R.id.app_bar_layout);
        // Passing false for animate moves the bar at once, yet the visibility change still comes
        // through the looper, hence the wait.
        appBarLayout.setExpanded(false, false);
        idleUntil(() -> bodyText.getVisibility() == View.GONE);
        appBarLayout.setExpanded(true, false);
        idleUntil(() -> bodyText.getVisibility() == View.VISIBLE);
    }

    @Test
    public void unreadableCategoriesEndTheLoading() {
        // Dropping the table makes the category query fail, so the new activity has nothing to
        // list.
        DatabaseFactory.getAppDatabase().getWritableDatabase().execSQL("DROP TABLE Categories");
        CategoryListActivity failed = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        View progressBar = failed.findViewById(R.id.progress_bar);
        // A failed load must still hide the progress bar, and the list stays empty.
        idleUntil(() -> progressBar.getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) failed.findViewById(R.id.category_list_recycler)).getChildCount());
    }

    @Test
    public void confirmSelectsCategoryAndParentThenOpensOnboarding() {
        row(1).performClick();
        // Clicking a row opens a dialog that names the category; cancelling it selects nothing and
        // starts no activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rock", ((TextView) dialog.findViewById(R.id.category_choice_text)).getText().toString());
        dialog.findViewById(R.id.category_cancel_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(selectedDirtyCategories().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A category without parent is selected alone.
        row(2).performClick();
        // The same dialog object is shown again, so the reference taken earlier reaches its
        // confirm button.
        dialog.findViewById(R.id.category_confirm_button).performClick();
        assertEquals(java.util.Arrays.asList(3L), selectedDirtyCategories());
        // Confirming a category without a parent sends no event with an action, so the newest
        // aggregate hit has no &ea.
        assertNull(lastHit().get("&ea"));

        row(1).performClick();
        assertEquals("Rock", ((TextView) dialog.findViewById(R.id.category_choice_text)).getText().toString());
        dialog.findViewById(R.id.category_confirm_button).performClick();
        // Confirming a child selects its parent as well, giving Rock (2) and Music (1); Food (3),
        // confirmed before, is no longer both selected and dirty.
        assertEquals(java.util.Arrays.asList(1L, 2L), selectedDirtyCategories());
        Map<String, String> event = lastHit();
        assertEquals("event", event.get("&t"));
        assertEquals(activity.getString(R.string.analytics_category_schedule_tracks), event.get("&ec"));
        // The event names the parent as its action and the chosen child as its label.
        assertEquals("Music", event.get("&ea"));
        assertEquals("Rock", event.get("&el"));
        // Robolectric queues started activities in order; this call discards the earlier one so
        // that the next call reads the one after it.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
