/*
 * Handles a tap on the age gate's continue button. It checks the entered day, month and year as a
 * real calendar date, works out the age, and picks the permission group "UNDER_13" or "OVER_13".
 * With a network connection it joins that group and then fetches the user's permissions on a new
 * thread. Results are delivered on the main thread to AgeGateAcceptConsumer, and errors go to
 * AgeGateButtonEnabler. The subscription is kept in the fragment's disposables, so it is disposed
 * in the fragment's onDestroy.
 */
package com.bridania.master.permissions;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.bridania.citizen.Citizen;
import com.bridania.master.R;
import com.bridania.master.util.Utils;
import com.bridania.master.view.FestButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

final class AgeGateContinueClickListener implements View.OnClickListener {
        final private AgeGateLandingFragment fragment;
        final private ProgressBar progressBar;
        final private EditText dayEdit;
        final private EditText monthEdit;
        final private EditText yearEdit;
        final private FestButton continueButton;
        final private InputMethodManager inputMethodManager;

        AgeGateContinueClickListener(AgeGateLandingFragment fragment, ProgressBar progressBar, EditText dayEdit, EditText monthEdit, EditText yearEdit, FestButton continueButton, InputMethodManager inputMethodManager) {
            this.fragment = fragment;
            this.progressBar = progressBar;
            this.dayEdit = dayEdit;
            this.monthEdit = monthEdit;
            this.yearEdit = yearEdit;
            this.continueButton = continueButton;
            this.inputMethodManager = inputMethodManager;
        }

        @Override
        public void onClick(View v) {
            //Show progress bar to show activity, check if valid date, and check Citizen validity
            progressBar.setVisibility(View.VISIBLE);
            // The strict date check runs before any parsing, because Integer.valueOf would throw
            // on an empty field.
            boolean isDateValid = AgeGateLandingFragment.isValidBirthDate(dayEdit.getText().toString(), monthEdit.getText().toString(), yearEdit.getText().toString());

            //If the date is valid
            if (isDateValid) {
                // Parsed only here, as a field may be empty when the date is not valid.
                int day = Integer.valueOf(dayEdit.getText().toString());
                int month = Integer.valueOf(monthEdit.getText().toString());
                int year = Integer.valueOf(yearEdit.getText().toString());
                int age = Utils.calculateAge(month, day, year);
                // Only ages below 13 go to "UNDER_13". For example, age 12 gives "UNDER_13", and
                // ages 13 and above give "OVER_13".
                String ageGroup = (age < 13) ? "UNDER_13" : "OVER_13";

                //Check if they have an internet connection
                if (Utils.hasNetwork(fragment.getContext())) {
                    //Blocking multiple button presses
                    continueButton.setClickable(false);

                    // The permissions fetch starts only after joining the group completes.
                    // doFinally hides the progress bar whether the chain succeeds, fails or is
                    // disposed.
                    Disposable disposable = Citizen.getInstance().joinPermissionsGroup(ageGroup).andThen(Citizen.getInstance().fetchUserPermissions()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> AgeGateLandingFragment.hideProgressBar(progressBar)).subscribe(new AgeGateAcceptConsumer(fragment, inputMethodManager), new AgeGateButtonEnabler(fragment, continueButton));

                    // This adds the subscription to the fragment's disposables, so it is cancelled
                    // if the fragment is destroyed before the call finishes.
                    fragment.disposables.add(disposable);
                } else {
                    //Otherwise, show an error ans stop showing the progress bar
                    progressBar.setVisibility(View.GONE);
                    continueButton.setClickable(true);
                    fragment.showErrorDialog();
                }
            } else {
                // Invalid date: the progress bar is hidden and the button made clickable again
                // before the error dialog is shown.
                progressBar.setVisibility(View.GONE);
                continueButton.setClickable(true);

                final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                String error = fragment.getResources().getString(R.string.age_gate_error);
                String tryAgain = fragment.getResources().getString(R.string.age_gate_incorrect_date);
                String okay = fragment.getResources().getString(R.string.camera_ok);
                builder.setTitle(error).setMessage(tryAgain).setPositiveButton(okay, null);
                builder.show();
            }
        }
    }
