/*
 * Hosts the category list screen: it sets the layout and title and places a new
 * CategoryListFragment in the container. It records a screen view each time it resumes.
 */
package com.bridania.master.categories;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseActivity;

/**
 * Activity that lists all available categories for that app
 */

public class CategoryListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_list);

        setTitle(R.string.category_list_select);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        CategoryListFragment fragment = new CategoryListFragment();

        // replace swaps out any fragment already restored into the container, so the container
        // holds only the new list fragment.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name comes from the string resource named after this class's canonical name;
        // the call throws if that resource is missing.
        AnalyticsManagerVersion4.trackScreenView(this.getApplicationContext(), this.getClass());
    }
}
