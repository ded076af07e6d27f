/*
 * Hosts the age gate screen. It sets the layout and title, then places a new
 * AgeGateLandingFragment in the container. Each resume reports the screen view to analytics.
 */
package com.bridania.master.permissions;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseActivity;

public class AgeGateLandingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_age_gate);
        setTitle(R.string.age_gate_header_text);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace puts a new fragment in the container on every onCreate, including after the
        // activity is recreated.
        fragmentTransaction.replace(R.id.container, new AgeGateLandingFragment());
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManagerVersion4.trackScreenView(getApplicationContext(), getClass());
    }
}
