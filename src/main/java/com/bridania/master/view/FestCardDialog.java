package com.bridania.master.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog that shows only the card set as its content, with no title.
 */
public class FestCardDialog extends Dialog {

    public FestCardDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
