/*
 * Holds the behaviour that the base fragments delegate to, one instance per fragment. The hook
 * methods mirror Fragment's callbacks and are meant to be called from the owning fragment's
 * matching callbacks. Of the hooks, only onResume acts: it reports a screen view when tracking has
 * been turned on. The helpers reach the activity and views through the wrapped fragment, so they
 * work only while it is attached and has a view.
 */
package com.bridania.master.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bridania.master.analytics.AnalyticsManagerVersion4;

/**
 * The work behind the base fragments. Lifecycle calls with nothing to do stay empty.
 */
public class BaseFragmentImpl {

    private final Fragment mFragment;
    /**
     * False until setAutomaticTrackingEnabled(true) is called; it must be set before onResume for
     * that resume to be reported.
     */
    private boolean mAutomaticTrackingEnabled;

    public BaseFragmentImpl(Fragment fragment) {
        mFragment = fragment;
    }

    public void setAutomaticTrackingEnabled(boolean enabled) {
        mAutomaticTrackingEnabled = enabled;
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    /**
     * Reports the fragment's screen view on every resume while automatic tracking is on.
     */
    public void onResume() {
        if (mAutomaticTrackingEnabled) {
            // The fragment's class is the screen identity. The application context is passed
            // rather than the activity.
            AnalyticsManagerVersion4.trackScreenView(mFragment.getActivity().getApplicationContext(), mFragment.getClass());
        }
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public <T> T castActivity(Class<T> clazz) {
        // Class.cast throws ClassCastException when the activity is of another type, and returns
        // null while the fragment has no activity.
        return clazz.cast(mFragment.getActivity());
    }

    public void setTitle(CharSequence title) {
        mFragment.getActivity().setTitle(title);
    }

    public void registerForClickListener(View.OnClickListener listener, int... viewIds) {
        // Uses the fragment's root view, so it can be called only once the view exists, from
        // onViewCreated on.
        registerForClickListener(listener, mFragment.getView(), viewIds);
    }

    public void registerForClickListener(View.OnClickListener listener, View... clickViews) {
        for (View view : clickViews) {
            view.setOnClickListener(listener);
        }
    }

    public void registerForClickListener(View.OnClickListener listener, View rootView, int... viewIds) {
        for (int viewId : viewIds) {
            // Each id must exist under rootView, or findViewById gives null and the call throws.
            rootView.findViewById(viewId).setOnClickListener(listener);
        }
    }
}
