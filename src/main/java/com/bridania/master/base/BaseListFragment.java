package com.bridania.master.base;

import android.support.v4.app.ListFragment;
import android.view.View;

/**
 * Base class for list fragments, with the services of BaseFragment that they use.
 */
public class BaseListFragment extends ListFragment implements View.OnClickListener {

    private final BaseFragmentImpl mImpl = new BaseFragmentImpl(this);

    /**
     * Casts the activity that owns this fragment; throws ClassCastException when it is not of
     * that type.
     */
    public <T> T castActivity(Class<T> clazz) {
        return mImpl.castActivity(clazz);
    }

    /**
     * Does nothing by default. Subclasses that register views for clicks override it.
     */
    @Override
    public void onClick(View v) {
    }
}
