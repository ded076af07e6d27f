/*
 * Consumer that, whatever value it receives, shows the fragment's error dialog and sets the given
 * button clickable again.
 */
package com.bridania.master.permissions;

import com.bridania.master.view.FestButton;

import io.reactivex.functions.Consumer;

final class AgeGateButtonEnabler implements Consumer {

    private final AgeGateLandingFragment fragment;
    private final FestButton button;

    AgeGateButtonEnabler(AgeGateLandingFragment fragment,
                         FestButton button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public final void accept(Object t) {
        fragment.showErrorDialog();
        button.setClickable(true);
    }
}
