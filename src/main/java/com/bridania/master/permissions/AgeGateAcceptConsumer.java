/*
 * Handles acceptance of the age gate: on any emitted value it hides the keyboard, saves the gate
 * as completed in global preferences, starts the onboarding screen and closes the current
 * activity.
 */
package com.bridania.master.permissions;

import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import com.bridania.master.LaunchManager;
import com.bridania.master.preferences.PreferencesFactory;

import io.reactivex.functions.Consumer;

final class AgeGateAcceptConsumer implements Consumer {

    private final AgeGateLandingFragment fragment;
    private final InputMethodManager inputMethodManager;

    AgeGateAcceptConsumer(AgeGateLandingFragment fragment,
                          InputMethodManager inputMethodManager) {
        this.fragment = fragment;
        this.inputMethodManager = inputMethodManager;
    }

    @Override
    public final void accept(Object o) {
        // getView() must be non-null here, so this only works while the fragment still has its
        // view.
        inputMethodManager.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
        PreferencesFactory.getGlobalPreferences().setAgeGateCompleted(true);
        fragment.startActivity(new Intent(fragment.getContext(), LaunchManager.getOnboardingClass(fragment.getContext())));
        // Finishing the activity after starting the next one keeps Back from returning to it.
        fragment.getActivity().finish();
    }
}
