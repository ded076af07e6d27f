/*
 * Restyles the month field when its focus changes. Gaining focus shows the keyboard, applies
 * styleInputField, reveals the label under the field and draws the border in the theme colour.
 * Losing focus checks the fragment's monthValid flag, which the month text validator sets. If the
 * month is not valid, the hint returns, the label is hidden and the border takes the unselected
 * colour. If it is valid, the entered month stays in the theme colour. Either way the continue
 * button is then re-evaluated from all three validity flags.
 */
package com.bridania.master.permissions;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bridania.master.R;
import com.bridania.master.view.FestButton;
import com.bridania.master.view.FestTextView;

final class AgeGateMonthFocusListener implements View.OnFocusChangeListener {

    final private AgeGateLandingFragment fragment;
    final private InputMethodManager inputMethodManager;
    final private EditText editText;
    final private FestTextView textView;
    final private GradientDrawable background;
    final private FestButton button;

    AgeGateMonthFocusListener(AgeGateLandingFragment fragment, InputMethodManager inputMethodManager, EditText editText, FestTextView textView, GradientDrawable background, FestButton button) {
        this.fragment = fragment;
        this.inputMethodManager = inputMethodManager;
        this.editText = editText;
        this.textView = textView;
        this.background = background;
        this.button = button;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // SHOW_FORCED keeps the keyboard up even if focus came without a direct touch, for
            // example when the fragment first opens.
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            fragment.styleInputField(editText);

            textView.setVisibility(View.VISIBLE);
            background.setStroke(7, fragment.getResources().getColor(R.color.main_fest_color));
        } else {
            //Show the hint text again if they meant to go to a diff. view
            if (editText.getText() == null || !fragment.monthValid) {
                editText.setHint(fragment.getString(R.string.age_gate_month));
                textView.setVisibility(View.GONE);
                if (!fragment.monthValid) {
                    background.setStroke(7, fragment.getResources().getColor(R.color.age_gate_shape_color_u));
                }
            } else {
                //Show the field is inactive but valid
                editText.setTextColor(fragment.getResources().getColor(R.color.main_fest_color));
                textView.setVisibility(View.GONE);
            }
        }
        // This re-checks the button on every focus change, so it stays disabled until month, day
        // and year are all valid.
        fragment.updateContinueButton(button);
    }
}
