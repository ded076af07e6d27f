package com.bridania.master.parking;

import android.os.Bundle;

import com.bridania.master.base.BaseActivity;

/**
 * Hosts the parking list.
 */
public class ParkingListActivity extends BaseActivity implements ParkingListFragment.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ParkingListFragment()).commit();
        }
    }

    // This app has no weather or traffic screen to open.
    @Override
    public void onClickWeather() {
    }

    @Override
    public void onClickTraffic() {
    }
}
