/*
 * Exercises BaseFragment helpers through activities that Robolectric builds and resumes. The age
 * gate landing activity supplies a tracked fragment in its container, while the onboarding
 * activity hosts an untracked fragment added by hand. The tests check the screen view sent on
 * resume, the onboarding mode, activity casting, setting the title and each form of click listener
 * registration.
 */
package com.bridania.master.base;

import static com.bridania.master.TestSupport.forgetTrackers;
import static com.bridania.master.TestSupport.screenViewSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.bridania.master.R;
import com.bridania.master.onboarding.OnboardingActivity;
import com.bridania.master.permissions.AgeGateLandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * A fragment with tracking off; with it on, resuming would throw, as it has no screen name.
     */
    public static class UntrackedFragment extends BaseFragment {
        @Override
        public boolean isAutomaticTrackingEnabled() {
            return false;
        }
    }

    @Test
    public void servicesOfAnInAppFragment() {
        forgetTrackers();
        AgeGateLandingActivity activity = Robolectric.buildActivity(AgeGateLandingActivity.class).setup().get();
        // This is the fragment the activity placed in R.id.container during setup, so its screen
        // view has already been sent by the next assertion.
        BaseFragment fragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screenViewSent("Age Gate Entry"));
        assertFalse(fragment.isInOnboarding());
        assertEquals(BaseFragment.FragmentOnboardingMode.IN_APP, fragment.getOnboardingMode());

        assertSame(activity, fragment.castActivity(AgeGateLandingActivity.class));
        // castActivity is a checked cast, so asking for a type the host is not fails with
        // ClassCastException rather than returning null.
        assertThrows(ClassCastException.class, () -> fragment.castActivity(OnboardingActivity.class));

        fragment.setTitle("Hello");
        assertEquals("Hello", activity.getTitle().toString());

        View progressBar = activity.findViewById(R.id.progress_bar);
        View focusSpace = activity.findViewById(R.id.focus_space);
        // The forms without a listener argument register the fragment itself, either by view id or
        // by view.
        fragment.registerForClickListener(R.id.progress_bar);
        assertSame(fragment, shadowOf(progressBar).getOnClickListener());
        fragment.registerForClickListener(focusSpace);
        assertSame(fragment, shadowOf(focusSpace).getOnClickListener());

        List<View> clicked = new ArrayList<>();
        // Each click appends the clicked view, so the list records both how many registrations
        // took effect and in what order the views were clicked.
        View.OnClickListener listener = clicked::add;
        fragment.registerForClickListener(listener, R.id.progress_bar);
        fragment.registerForClickListener(listener, new View[]{focusSpace});
        // This form looks the id up under the given root view, here the fragment's own layout.
        fragment.registerForClickListener(listener, fragment.getView(), R.id.age_gate_continue);
        progressBar.performClick();
        focusSpace.performClick();
        activity.findViewById(R.id.age_gate_continue).performClick();
        // Three clicks give three entries, one per form that takes a listener; each of these
        // replaced the fragment that was set as listener before it.
        assertEquals(3, clicked.size());
        assertSame(progressBar, clicked.get(0));
        assertSame(focusSpace, clicked.get(1));
    }

    @Test
    public void fragmentInOnboardingActivityIsInOnboarding() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        UntrackedFragment fragment = new UntrackedFragment();
        // commitNow runs the transaction at once, so the fragment is already resumed on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isResumed());
        assertTrue(fragment.isInOnboarding());
    }
}
