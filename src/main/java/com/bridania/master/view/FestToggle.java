/*
 * Adds nothing to SwitchCompat and offers only the constructor used when inflating it from a
 * layout.
 */
package com.bridania.master.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * Switch in the festival's style.
 */
public class FestToggle extends SwitchCompat {

    public FestToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
