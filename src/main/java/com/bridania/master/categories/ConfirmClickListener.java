/*
 * Saves the confirmed category choice to the user database, records it in analytics and opens
 * onboarding. Earlier selections are cleared first. Then the category, and its parent when it has
 * one, are saved as selected and dirty.
 */
package com.bridania.master.categories;

import android.content.Intent;
import android.view.View;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Categories;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.onboarding.OnboardingActivity;
import com.bridania.master.userdb.SelectedCategory;

final class ConfirmClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View it) {

        // Clearing first means earlier choices do not stay selected beside the new one.
        ModelQueries.deselectAllCategories(DatabaseFactory.getUserDatabase());

        SelectedCategory selectedCategory = new SelectedCategory(category.getId());
        selectedCategory.setIsDirty(true);
        selectedCategory.setIsSelected(true);
        selectedCategory.save(DatabaseFactory.getUserDatabase());

        // a parent id of 0 means the category has no parent
        if (category.getCategoryParentId() != 0L) {
            SelectedCategory selectedCategoryParent = new SelectedCategory(category.getCategoryParentId());
            selectedCategoryParent.setIsDirty(true);
            selectedCategoryParent.setIsSelected(true);
            selectedCategoryParent.save(DatabaseFactory.getUserDatabase());
        }

        // The category is a string resource, the action is the parent's name from the app
        // database, and the label is the chosen name. The value defaults to 0 through trackEvent.
        AnalyticsManagerVersion4.trackEvent(listener.fragment.getContext(), listener.fragment.getString(R.string.analytics_category_schedule_tracks), ModelQueries.getCategoryNameFromCategoryId(database, category.getCategoryParentId()), category.getCategoryName());

        // Onboarding is started from the fragment's context with no extras.
        Intent intent = new Intent(listener.fragment.getContext(), OnboardingActivity.class);

        listener.fragment.startActivity(intent);
    }

    ConfirmClickListener(CategorySelectedListener listener, Categories category, Database database) {

        this.listener = listener;
        this.category = category;
        this.database = database;
    }

    private final CategorySelectedListener listener;
    private final Categories category;
    private final Database database;

}
