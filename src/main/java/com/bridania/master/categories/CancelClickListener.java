/*
 * Click handler that dismisses the category confirmation dialog it was given; used for that
 * dialog's cancel button.
 */
package com.bridania.master.categories;

import android.view.View;

import com.bridania.master.view.FestCardDialog;

final class CancelClickListener implements View.OnClickListener {

    CancelClickListener(FestCardDialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        dialog.dismiss();
    }

    private final FestCardDialog dialog;

}
