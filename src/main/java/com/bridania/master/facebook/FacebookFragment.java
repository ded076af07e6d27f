/*
 * Headless fragment, looked up in a FragmentManager by TAG, through which a screen starts a
 * Facebook login. getInstance finds the fragment or adds one. loginWithCallback turns the SDK's
 * success, cancel and error callbacks into the listener's three outcomes.
 */
package com.bridania.master.facebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.facebook.Facebook;

/**
 * Headless fragment that signs the user in with Facebook for the screen it is added to.
 */
public class FacebookFragment extends Fragment {

    /**
     * Key for findFragmentByTag, so no other fragment in the same manager may use it.
     */
    public static final String TAG = "facebook_fragment";

    public interface FacebookCallbackListener {
        void onFinished();

        void onCanceled();

        void onError();
    }

    /**
     * The fragment manager's Facebook fragment, added first if it has none.
     */
    public static FacebookFragment getInstance(FragmentManager fragmentManager) {
        FacebookFragment fragment = (FacebookFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new FacebookFragment();
            // commit() schedules the add instead of doing it at once, so the fragment returned
            // here may not be attached yet.
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    public void loginWithCallback(final FacebookCallbackListener listener) {
        Facebook.logIn(new Facebook.LoginCallback() {
            @Override
            public void onSuccess(String accessToken) {
                // The access token is dropped here; the listener learns only that login finished.
                listener.onFinished();
            }

            @Override
            public void onCancel() {
                listener.onCanceled();
            }

            @Override
            public void onError(Exception error) {
                // The error is reduced to onError, without details, after its stack trace is
                // printed.
                error.printStackTrace();
                listener.onError();
            }
        });
    }
}
