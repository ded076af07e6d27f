/*
 * Shows one parking lot: it reads the id extra, loads that Parking through ModelCore and fills the
 * title and two text views with the lot's name and status.
 */
package com.bridania.master.parking;

import android.os.Bundle;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.base.BaseActivity;
import com.bridania.master.model.Parking;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;

/**
 * Shows the parking lot of the extra "parking_id".
 */
public class ParkingDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parking_detail);

        // A missing extra gives id 0, and an id with no row makes requestModel throw before any
        // view is filled.
        Parking parking = (Parking) ModelCore.getCore().requestModel(Model.ModelType.PARKING, getIntent().getLongExtra("parking_id", 0));
        setTitle(parking.getName());
        ((TextView) findViewById(R.id.parking_name)).setText(parking.getName());
        ((TextView) findViewById(R.id.parking_status)).setText(parking.getStatus());
    }
}
