package com.bridania.master;

import android.content.Context;

import com.bridania.master.categories.CategoryListActivity;

/**
 * Decides where the launch flow goes next.
 */
public final class LaunchManager {

    private LaunchManager() {
    }

    /**
     * Onboarding starts with the category choice, whose confirm then opens OnboardingActivity.
     */
    public static Class<?> getOnboardingClass(Context context) {
        return CategoryListActivity.class;
    }
}
