package com.bridania.master.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bridania.master.onboarding.OnboardingActivity;

/**
 * Base class to be used for all fragments that will be used throughout the app.
 *
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public static final String ARG_DEFAULT = "default_arg";
    /**
     * All lifecycle work is passed to this helper. It is built in the constructor so it exists
     * before any lifecycle callback.
     */
    private BaseFragmentImpl mImpl;
    /**
     * Null until onAttach runs, so isInOnboarding returns false before the fragment is attached.
     */
    private FragmentOnboardingMode mOnboardingMode;

    public BaseFragment() {
        mImpl = new BaseFragmentImpl(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every lifecycle override calls super first and then the helper, so the helper always
        // sees the fragment in its updated state.
        mImpl.onAttach(activity);

        // The mode comes from the host activity. Only an OnboardingActivity puts the fragment in
        // onboarding mode.
        if (activity instanceof OnboardingActivity) {
            mOnboardingMode = FragmentOnboardingMode.ONBOARDING;
        } else {
            mOnboardingMode = FragmentOnboardingMode.IN_APP;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImpl.onCreate(savedInstanceState);
        // The tracking choice is read here, during onCreate, after the helper has handled
        // onCreate.
        mImpl.setAutomaticTrackingEnabled(isAutomaticTrackingEnabled());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImpl.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mImpl.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mImpl.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        mImpl.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
        mImpl.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mImpl.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImpl.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImpl.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mImpl.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        mImpl.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mImpl.onSaveInstanceState(outState);
    }

    /**
     * Cast the activity that currently owns this fragment as new type.
     *
     * If the activity is not of the new type provided, then a {@link ClassCastException} will occur.
     *
     * @param clazz new type to cast the activity to
     * @param <T> type to cast activity to
     * @return an instance of the activity with the new type
     */
    public <T> T castActivity(Class<T> clazz) {
        return mImpl.castActivity(clazz);
    }

    /**
     * Sets the title of the app bar this fragment resides in.
     * @param title the title to set
     */
    public void setTitle(CharSequence title) {
        mImpl.setTitle(title);
    }

    /**
     * Sets the given views as the onclick listeners for this fragment
     * @param viewIds list of view ids that this fragment will listen for clicks on
     */
    public void registerForClickListener(int... viewIds) {
        // This fragment itself becomes the listener, so clicks land in onClick below.
        mImpl.registerForClickListener(this, viewIds);
    }

    /**
     * Sets the given views as the onclick listeners for this fragment
     * @param clickViews list of views to set onclick listeners for
     */
    public void registerForClickListener(View... clickViews) {
        mImpl.registerForClickListener(this, clickViews);
    }

    /**
     * Sets the given views as the onclick listeners for the listener given
     * @param listener listener to register views for
     * @param viewIds list of view ids that that listener will listen for clicks
     *                on
     */
    public void registerForClickListener(View.OnClickListener listener, int... viewIds) {
        mImpl.registerForClickListener(listener, viewIds);
    }

    /**
     * Sets the given views as the onclick listeners for the listener given
     * @param listener listener to register views for
     * @param clickViews list of views to set onclick listeners for
     */
    public void registerForClickListener(View.OnClickListener listener, View... clickViews) {
        mImpl.registerForClickListener(listener, clickViews);
    }

    /**
     * Methods that adds {@link View.OnClickListener} for the given layout rootView for all the given
     * ids
     * @param listener listener to give
     * @param rootView the root view to find the ids off
     * @param viewIds buttons that the listener will be given
     */
    public void registerForClickListener(View.OnClickListener listener, View rootView,
            int... viewIds) {
        mImpl.registerForClickListener(listener, rootView, viewIds);
    }

    /**
     * Does nothing by default. Subclasses that register views with this fragment as the listener
     * override it.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Checks if the current fragment is in onboarding mode.
     * @return true if fragment is being used in Onboarding; false otherwise
     */
    public boolean isInOnboarding() {
        return getOnboardingMode() == FragmentOnboardingMode.ONBOARDING;
    }

    public FragmentOnboardingMode getOnboardingMode() {
        return mOnboardingMode;
    }

    /**
     * Mode the screen is in enum
     */
    public enum FragmentOnboardingMode {
        IN_APP,
        ONBOARDING
    }

    /**
     * Returns true by default. A subclass overrides this to return false and turn off automatic
     * tracking for itself.
     */
    public boolean isAutomaticTrackingEnabled() {
        return true;
    }

}
