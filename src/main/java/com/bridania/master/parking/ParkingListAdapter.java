package com.bridania.master.parking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridania.master.model.Parking;

import java.util.List;

/**
 * Rows of parking lots, each with the lot's name and status. Item ids are parking ids.
 */
public class ParkingListAdapter extends BaseAdapter {

    private List<Parking> mParkingList;

    public ParkingListAdapter(ParkingListFragment.ParkingDataSet dataSet) {
        setData(dataSet);
    }

    public void setData(ParkingListFragment.ParkingDataSet dataSet) {
        mParkingList = dataSet.parkingList;
    }

    // The rows hold no work of their own to stop while the screen is paused or to restart.
    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public int getCount() {
        return mParkingList.size();
    }

    @Override
    public Parking getItem(int position) {
        return mParkingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getStatus());
        return row;
    }
}
