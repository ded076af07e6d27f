/*
 * Adds nothing to AppCompatButton and offers only the constructor used when inflating it from a
 * layout.
 */
package com.bridania.master.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button in the festival's style.
 */
public class FestButton extends AppCompatButton {

    public FestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
