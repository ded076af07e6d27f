/*
 * Collects a birth date in three fields and submits it. Each field has a validator that runs as
 * text changes. The validator sets monthValid, dayValid or yearValid, moves focus to the next
 * field once the field is complete, and calls updateContinueButton. updateContinueButton enables
 * the continue button only when all three flags are true. The focus listeners restyle the fields
 * and re-check the button. Taps on continue go to AgeGateContinueClickListener, whose
 * subscriptions are held in disposables and disposed in onDestroy.
 */
package com.bridania.master.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.util.Utils;
import com.bridania.master.view.FestButton;
import com.bridania.master.view.FestTextView;

import io.reactivex.disposables.CompositeDisposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AgeGateLandingFragment extends BaseFragment {

    /**
     * Created in onViewCreated. It must exist before continue is tapped, because the click
     * listener adds to it.
     */
    CompositeDisposable disposables;

    /**
     * Set by the text validators and read by the focus listeners and updateContinueButton.
     */
    boolean monthValid = false;
    boolean dayValid = false;
    boolean yearValid = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.age_gate_landing_layout, container, false);
    }
    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        disposables = new CompositeDisposable();

        //Get data we will be needing to run the age gate sequence
        GradientDrawable monthBackground = (GradientDrawable) rootView.findViewById(R.id.month_input_background).getBackground().mutate();
        GradientDrawable dayBackground = (GradientDrawable) rootView.findViewById(R.id.day_input_background).getBackground().mutate();
        GradientDrawable yearBackground = (GradientDrawable) rootView.findViewById(R.id.year_input_background).getBackground().mutate();
        EditText monthInput = rootView.findViewById(R.id.month_input_box_text_view);
        EditText dayInput = rootView.findViewById(R.id.day_input_box_text_view);
        EditText yearInput = rootView.findViewById(R.id.year_input_box_text_view);
        monthInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        dayInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        yearInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        final FestTextView monthHint = rootView.findViewById(R.id.month_input_box_bottom);
        final FestTextView dayHint = rootView.findViewById(R.id.day_input_box_bottom);
        final FestTextView yearHint = rootView.findViewById(R.id.year_input_box_bottom);
        final EditText focusGetter = rootView.findViewById(R.id.focus_space);
        final ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
        final FestButton continueButton = rootView.findViewById(R.id.age_gate_continue);

        //Disable the continue button initially, only enable it once the input is valid
        continueButton.setClickable(false);
        // This is the disabled look: the theme colour lightened by Utils.colorLighter with factor
        // 0.5f. updateContinueButton uses the same tint.
        continueButton.setBackgroundTintList(ColorStateList.valueOf(Utils.colorLighter(getResources().getColor(R.color.main_fest_color), 0.5f)));

        //This will bring the keyboard up initially when the user comes to the age gate
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Brings up the keyboard as soon as the age gate is shown.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);

        //When a key is entered in the month text view
        monthInput.addTextChangedListener(new AgeGateValidator(monthInput) {
            @Override
            //Validate the entered number
            public void validate(TextView monthText, String month) {
                //If the month hasn't been entered, it should be invalid
                monthValid = false;

                // A blank field leaves this at 0, which fails the range check below.
                int monthNumber = 0;
                //If it's not blank, then try to parse an number from the entered value
                if (!month.equals("")) {
                    monthNumber = Integer.valueOf(month);

                    //Making the number bigger than when it's blank
                    monthInput.setTextColor(getResources().getColor(R.color.black));
                    monthInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                }
                else{
                    monthInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                }

                //Validate month number and length
                boolean isMonthValid = ((monthNumber > 0) & (monthNumber <= 12));

                //If the number is valid and the user is done entering numbers
                if (isMonthValid && (month.length() == 2)) {
                    //Change the color of the text view to the fest theme, and validate momth
                    monthInput.setTextColor(getResources().getColor(R.color.main_fest_color));
                    monthBackground.setStroke(7, getResources().getColor(R.color.main_fest_color));
                    monthValid = true;


                    //Move the cursor to the next field
                    dayInput.requestFocus();
                }
                // This runs on every change, so deleting a digit clears monthValid and disables
                // the button again.
                updateContinueButton(continueButton);
            }
        });
        monthInput.setOnFocusChangeListener(new AgeGateMonthFocusListener(this, inputMethodManager, monthInput, monthHint, monthBackground, continueButton));

        //Repeat all the logic from above with days
        dayInput.addTextChangedListener(new AgeGateValidator(dayInput) {
            @Override
            public void validate(TextView dayText, String day) {
                dayValid = false;

                int dayNumber = 0;
                if (!day.equals("")) {
                    dayNumber = Integer.valueOf(day);
                    dayInput.setTextColor(getResources().getColor(R.color.black));
                    dayInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                }
                else{
                    dayInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                }
                // Days 1 to 31 pass whatever the month. A date such as 31 with month 02 is only
                // rejected at continue, by isValidBirthDate.
                boolean isDayValid = ((dayNumber > 0) & (dayNumber <= 31));

                if (isDayValid && (day.length() == 2)) {
                    dayInput.setTextColor(getResources().getColor(R.color.main_fest_color));
                    dayBackground.setStroke(6, getResources().getColor(R.color.main_fest_color));
                    dayValid = true;

                    yearInput.requestFocus();
                }
                updateContinueButton(continueButton);
            }
        });
        dayInput.setOnFocusChangeListener(new AgeGateDayFocusListener(this, inputMethodManager, dayInput, dayHint, dayBackground, continueButton));

        //Repeat all the logic from above with years
        yearInput.addTextChangedListener(new AgeGateValidator(yearInput) {
            @Override
            public void validate(TextView yearText, String year) {
                yearValid = false;

                int yearNumber = 0;
                if (!year.equals("")) {
                    yearNumber = Integer.valueOf(year);
                    yearInput.setTextColor(getResources().getColor(R.color.black));
                    yearInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                }
                else{
                    yearInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                }
                Calendar now = Calendar.getInstance();
                // Years from 1900 to the current year pass, and only once all four digits are
                // entered.
                boolean isYearValid = ((yearNumber >= 1900) & (yearNumber <= now.get(Calendar.YEAR)));

                if (isYearValid && (year.length() == 4)) {
                    yearInput.setTextColor(getResources().getColor(R.color.main_fest_color));
                    yearBackground.setStroke(7, getResources().getColor(R.color.main_fest_color));
                    yearValid = true;


                    // Moving focus to the hidden focus field makes the year field lose focus, so
                    // its focus listener restyles it.
                    focusGetter.requestFocus();
                    continueButton.setClickable(true);
                }
                // This recomputes from all three flags and overrides the setClickable(true) above,
                // so if the month is still invalid the button ends up disabled.
                updateContinueButton(continueButton);
            }
        });

        yearInput.setOnFocusChangeListener(new AgeGateYearFocusListener(this, inputMethodManager, yearInput, yearHint, yearBackground, continueButton));

        //When the user clicks continue
        continueButton.setOnClickListener(new AgeGateContinueClickListener(this, progressBar, dayInput, monthInput, yearInput, continueButton, inputMethodManager));

    }


    /**
     * The throws clause fits RxJava's Action, which the click listener passes to doFinally.
     */
    static final void hideProgressBar(ProgressBar progressBar) throws Exception {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The button is enabled with the full theme tint only when all three flags are true. Otherwise
     * it is disabled with the lightened tint.
     */
    final void updateContinueButton(FestButton continueButton){
        if (monthValid && dayValid && yearValid){
            continueButton.setClickable(true);
            continueButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_fest_color)));
        }
        else{
            continueButton.setClickable(false);
            continueButton.setBackgroundTintList(ColorStateList.valueOf(Utils.colorLighter(getResources().getColor(R.color.main_fest_color), 0.5f)));
        }
    }

    /**
     * A single-space hint hides the label text while the field is being edited.
     */
    final void styleInputField(EditText editText){
        editText.setHint(" ");
        editText.setActivated(true);
        editText.setPressed(true);
        editText.setCursorVisible(true);
        editText.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Shown by the click listener when there is no network connection.
     */
    final void showErrorDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String error = getResources().getString(R.string.age_gate_error);
        String tryAgain = getResources().getString(R.string.age_gate_try_again);
        String okay = getResources().getString(R.string.camera_ok);
        builder.setTitle(error).setMessage(tryAgain).setPositiveButton(okay, null);
        builder.show();
    }

    /**
     * The fields are joined as day-month-year and parsed non-leniently, so impossible dates fail.
     * For example, "29-02-2000" parses, while "31-02-2000" and empty fields throw ParseException
     * and give false.
     */
    static boolean isValidBirthDate(String day, String month, String year) {
        final String dateFormat = "dd-MM-yyyy";
        boolean valid = false;
        SimpleDateFormat dateParser;
        String dateString = day + "-" + month + "-" + year;
        try {
            dateParser = new SimpleDateFormat(dateFormat);
            dateParser.setLenient(false);
            dateParser.parse(dateString);
            valid = true;
        } catch (ParseException p) {
            // ignore
        }
        return valid;
    }



    @Override
    public void onDestroy() {
        // Disposing cancels any request still running, so its callbacks do not reach a destroyed
        // fragment.
        disposables.dispose();
        super.onDestroy();
    }
}
