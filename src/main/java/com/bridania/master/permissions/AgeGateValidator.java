/*
 * Watches an EditText and, after each edit, passes that field and its full current text to the
 * subclass's validate. The callbacks before and during a change do nothing.
 */
package com.bridania.master.permissions;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Validates a field's text after every change.
 */
public abstract class AgeGateValidator implements TextWatcher {

    private final EditText mEditText;

    public AgeGateValidator(EditText editText) {
        mEditText = editText;
    }

    public abstract void validate(TextView textView, String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after the Editable has been updated, so the text is complete.
        validate(mEditText, s.toString());
    }
}
