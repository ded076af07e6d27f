package com.bridania.master.onboarding;

import com.bridania.master.base.BaseActivity;

/**
 * Onboarding screen. Fragments it hosts report themselves as in onboarding mode.
 */
public class OnboardingActivity extends BaseActivity {
}
