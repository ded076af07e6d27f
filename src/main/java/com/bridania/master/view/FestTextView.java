/*
 * Adds nothing to AppCompatTextView and offers only the constructor used when inflating it from a
 * layout.
 */
package com.bridania.master.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view in the festival's style.
 */
public class FestTextView extends AppCompatTextView {

    public FestTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
