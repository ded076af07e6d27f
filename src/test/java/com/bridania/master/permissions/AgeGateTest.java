/*
 * Exercises the age gate's date entry under Robolectric. Typing a valid month, day and year moves
 * focus from field to field and makes continue clickable, while out-of-range or incomplete dates
 * keep it disabled. Pressing continue either shows a dialog or joins an age group through Citizen
 * and opens the category list. Each test starts from a fresh activity in touch mode with the
 * trackers cleared, and letCitizenWork then clears any Citizen failure and RxJava scheduler
 * override. tap sends a real touch pair rather than calling performClick, so a view that is not
 * clickable ignores it.
 */
package com.bridania.master.permissions;

import static com.bridania.master.TestSupport.forgetTrackers;
import static com.bridania.master.TestSupport.idleUntil;
import static com.bridania.master.TestSupport.screenViewSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bridania.citizen.Citizen;
import com.bridania.master.R;
import com.bridania.master.categories.CategoryListActivity;
import com.bridania.master.preferences.GlobalPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {

    private AgeGateLandingActivity activity;
    private EditText month;
    private EditText day;
    private EditText year;
    private View continueButton;

    @Before
    public void launch() {
        forgetTrackers();
        // A phone's screen is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        activity = Robolectric.buildActivity(AgeGateLandingActivity.class).setup().get();
        month = activity.findViewById(R.id.month_input_box_text_view);
        day = activity.findViewById(R.id.day_input_box_text_view);
        year = activity.findViewById(R.id.year_input_box_text_view);
        continueButton = activity.findViewById(R.id.age_gate_continue);
    }

    @After
    public void letCitizenWork() {
        // Citizen is a single shared instance, so without this step a failure set by one test
        // would make every Citizen call in a later test fail; the reset also drops the scheduler
        // handler set in the failure test.
        Citizen.getInstance().setFailure(null);
        RxJavaPlugins.reset();
    }

    /**
     * The fields are set in the order month, day, year, as a user would type them, because
     * completing a field moves focus to the next one.
     */
    private void type(String monthText, String dayText, String yearText) {
        month.setText(monthText);
        day.setText(dayText);
        year.setText(yearText);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and up pair goes through onTouchEvent, so a view that is not clickable does not
        // react; the main looper then runs what the tap posted, such as showing a dialog.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The colour drawn at the middle of the field's top border.
     */
    private static int borderColor(View background) {
        // Draws the view at its laid-out size into an ARGB bitmap and samples the pixel in the
        // horizontal middle, two pixels from the top.
        Bitmap drawn = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(drawn));
        return drawn.getPixel(background.getWidth() / 2, 2);
    }

    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void validDateMovesFocusOnAndEnablesContinue() {
        assertTrue(screenViewSent("Age Gate"));
        assertTrue(screenViewSent("Age Gate Entry"));
        assertTrue(month.hasFocus());
        // Continue starts disabled, so a real tap on it shows no dialog.
        assertFalse(continueButton.isClickable());
        tap(continueButton);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Two digits complete the month, which moves focus to the day field and moves the bottom
        // marker from month to day.
        month.setText("05");
        assertTrue(day.hasFocus());
        assertEquals(View.GONE, activity.findViewById(R.id.month_input_box_bottom).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.day_input_box_bottom).getVisibility());
        day.setText("17");
        assertTrue(year.hasFocus());
        assertFalse(continueButton.isClickable());
        // A four-digit year completes the date: focus leaves the year and continue becomes
        // clickable.
        year.setText("1990");
        assertFalse(year.hasFocus());
        assertTrue(continueButton.isClickable());

        // Deleting a digit disables continue again.
        year.setText("199");
        assertFalse(continueButton.isClickable());

        // A gate opened again shows its empty fields with the border of a field not yet valid.
        AgeGateLandingActivity again = Robolectric.buildActivity(AgeGateLandingActivity.class).setup().get();
        // The colour a field's border has while the field is not valid; both empty fields of the
        // new gate are compared against it.
        int invalid = activity.getResources().getColor(R.color.age_gate_shape_color_u);
        assertEquals(invalid, borderColor(again.findViewById(R.id.day_input_background)));
        assertEquals(invalid, borderColor(again.findViewById(R.id.year_input_background)));
    }

    @Test
    public void outOfRangeFieldsStayInvalid() {
        // Computed from the clock, so the future-year case stays in the future whenever the test
        // runs.
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Each case breaks one rule: month 13 or 00, day 32 or 00, year 1899 or next year, or the
        // one-digit month 5; the joined date serves as the failure message.
        for (String[] date : new String[][]{{"13", "10", "1990"}, {"00", "10", "1990"}, {"05", "32", "1990"},
                {"05", "00", "1990"}, {"05", "10", "1899"}, {"05", "10", String.valueOf(nextYear)}, {"5", "10", "1990"}}) {
            type(date[0], date[1], date[2]);
            assertFalse(String.join("/", date), continueButton.isClickable());
        }

        // Leaving an invalid field shows its hint again.
        month.setText("1");
        // While it is focused, the invalid month shows a blank hint; once focus moves away, the
        // Month hint returns.
        month.requestFocus();
        assertEquals(" ", month.getHint().toString());
        day.requestFocus();
        assertEquals("Month", month.getHint().toString());
    }

    @Test
    public void impossibleDateShowsIncorrectDateDialog() {
        // February 31 passes each field's own range check, so continue becomes clickable, but the
        // full date does not exist.
        type("02", "31", "2000");
        assertTrue(continueButton.isClickable());
        tap(continueButton);
        assertEquals(activity.getString(R.string.age_gate_incorrect_date), latestDialogMessage());
        assertTrue(continueButton.isClickable());
    }

    @Test
    public void noNetworkShowsTryAgainDialog() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting no active network makes continue show the try-again dialog and start no
        // activity.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        type("05", "17", "1990");
        tap(continueButton);
        assertEquals(activity.getString(R.string.age_gate_try_again), latestDialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void acceptedDateJoinsAgeGroupAndOpensOnboarding() {
        type("05", "17", "1990");
        tap(continueButton);
        // Continue disables itself at once after a tap; the wait then lasts until the next
        // activity has been started.
        assertFalse(continueButton.isClickable());
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A 1990 birth date gives the OVER_13 group in Citizen's record of joined groups.
        assertTrue(Citizen.getInstance().fetchUserPermissions().blockingGet().contains("OVER_13"));
        assertTrue(activity.getSharedPreferences(GlobalPreferences.NAME, Context.MODE_PRIVATE)
                .getBoolean(GlobalPreferences.AGE_GATE_COMPLETED, false));
    }

    @Test
    public void twelveYearOldJoinsUnderThirteen() {
        // The 13th birthday is tomorrow.
        Calendar birth = Calendar.getInstance();
        // Thirteen years back plus one day gives a birth date whose 13th birthday has not yet
        // come, so the user is still 12.
        birth.add(Calendar.YEAR, -13);
        birth.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar months start at zero, hence the +1, and month and day are padded to two digits,
        // since a one-digit month stays invalid.
        type(String.format("%02d", birth.get(Calendar.MONTH) + 1), String.format("%02d", birth.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(birth.get(Calendar.YEAR)));
        tap(continueButton);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(Citizen.getInstance().fetchUserPermissions().blockingGet().contains("UNDER_13"));
    }

    @Test
    public void citizenFailureShowsTryAgainAndAllowsAnotherPress() {
        // Every Citizen call now throws this IOException.
        Citizen.getInstance().setFailure(new IOException("unreachable"));
        // The request waits until the year has been deleted.
        CountDownLatch yearDeleted = new CountDownLatch(1);
        // The first task blocks the only thread until the latch opens, so any work queued on this
        // executor waits behind it.
        ExecutorService network = Executors.newSingleThreadExecutor();
        network.execute(() -> { try { yearDeleted.await(); } catch (InterruptedException ignored) { } });
        // Work on RxJava's new-thread scheduler goes to the blocked executor, so the request
        // cannot run before the year is cleared.
        RxJavaPlugins.setNewThreadSchedulerHandler(scheduler -> Schedulers.from(network));
        type("05", "17", "1990");
        tap(continueButton);
        year.setText("");
        // Opening the latch lets the queued work run and meet the failure.
        yearDeleted.countDown();
        idleUntil(() -> latestDialogMessage() != null);

        assertEquals(activity.getString(R.string.age_gate_try_again), latestDialogMessage());
        // After the failure, continue is clickable again even though the year is now empty, and
        // the progress bar is hidden.
        assertTrue(continueButton.isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Pressed again without a year, it asks for a correct date.
        tap(continueButton);
        // With the year now empty, the date check fails before any request is made, so the
        // incorrect-date dialog replaces the try-again one.
        assertEquals(activity.getString(R.string.age_gate_incorrect_date), latestDialogMessage());
    }
}
