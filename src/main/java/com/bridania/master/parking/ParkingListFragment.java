/*
 * Shows the parking entries as an alphabetical list that can be searched by name. onViewCreated
 * asks ModelCore for the "POI2" data set and passes this fragment as the DataSet.DataSetLoader.
 * load builds the list from database ids and caches it in dataSet. reload hands out copies of that
 * cached list. onReady shows either the empty layout or the search view, wires up the search
 * filter and passes the list to showParkingList. showParkingList creates the adapter on its first
 * call and swaps the adapter's data on later calls. Tapping a row opens ParkingDetailActivity for
 * that row's id.
 */
package com.bridania.master.parking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridania.master.R;
import com.bridania.master.adapter.SeparatorAdapter;
import com.bridania.master.base.BaseListFragment;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.Parking;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ParkingListFragment extends BaseListFragment implements DataSet.DataSetLoader {

    protected static String mUrl;

    private static final String logTag = "ParkingListFragment";

    /**
     * Taken from the host activity in onAttach through castActivity, cast to Callback.
     */
    private Callback callback;

    public interface Callback {
        void onClickWeather();
        void onClickTraffic();
    }

    /**
     * Full sorted list cached by load. reload calls load when this is still null and copies from
     * it otherwise.
     */
    private ParkingDataSet dataSet;
    /**
     * Stays null until onReady first calls showParkingList, which is why onPause and onResume
     * check it before use.
     */
    private ParkingListAdapter adapter;
    private SearchView searchView;
    private LinearLayout emptyLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = castActivity(Callback.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lineup_activity,container,false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = view.findViewById(R.id.search_view);
        emptyLayout = view.findViewById(R.id.empty_layout);

        // On API 21+ the list's bottom padding in the layout keeps its last row clear of the search
        // view. Older versions instead get a bottom margin equal to the search view's height.
        if (Build.VERSION.SDK_INT >= 21) {
            getListView().setNestedScrollingEnabled(true);
        } else {
            // Below API 21 the list needs a bottom margin equal to the search view's height, which
            // is only known after a layout pass.
            ViewTreeObserver vto = searchView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // removeOnGlobalLayoutListener only exists from API 16, hence the target
                // annotation on this override.
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = view.getViewTreeObserver();

                    // The height is still zero before the first layout. The listener stays
                    // registered until the height is non-zero, then removes itself so the margin
                    // is set only once.
                    if (searchView.getHeight() != 0) {
                        obs.removeOnGlobalLayoutListener(this);

                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getListView().getLayoutParams();
                        params.bottomMargin = searchView.getHeight();

                        getListView().setLayoutParams(params);
                    }
                }
            });
        }

        // Any adapter already set is cleared and set again, so the list view binds to it anew.
        ListAdapter savedAdapter = null;

        if (getListAdapter() != null) {
            savedAdapter = getListAdapter();
            setListAdapter(null);
        }

        if (savedAdapter != null)
            setListAdapter(savedAdapter);

        ModelCore.getCore().requestDataSet("POI2", this);
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The argument is not read. reload copies the cached list, or loads it first if nothing is
        // cached yet.
        ParkingDataSet data = (ParkingDataSet) reload(dataSet);

        if (adapter != null) {
            adapter.onResume();
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }

        // Clearing the query also fires onQueryTextChange with "". Every name contains "", so the
        // full list is shown and the empty layout is hidden.
        if (searchView != null)
            searchView.setQuery("", false);
    }

    /**
     * Click Listener for the views in this fragment
     * @param v - view that was clicked
     */

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Reload the list by fetching and displaying the most recent data
     */

    public void reloadList() {
        // The adapter is created in onReady, so this must only be called after onReady has run.
        ParkingDataSet data = (ParkingDataSet) reload(dataSet);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ParkingDetailActivity.class);
        // id is the row id reported by the list's adapter for the tapped position.
        intent.putExtra("parking_id", id);
        startActivity(intent);
    }

    @Override
    public DataSet load() {
        ParkingDataSet parkingListDataSet = new ParkingDataSet();

        Database database = DatabaseFactory.getAppDatabase();
        ModelCore modelCore = ModelCore.getCore();


        // The database yields parking ids, and each id is turned into a Parking model through
        // ModelCore.
        for (Long p: ModelQueries.getAllParking(database)
                ) {

            // If a model fails to load, its entry is left out and the rest of the list is still
            // built.
            try {
                Parking parking = (Parking)modelCore.requestModel(Model.ModelType.PARKING, p);
                parkingListDataSet.parkingList.add(parking);
            }
            catch (Exception e){
            }
        }

        // Names are compared in lower case with Locale.US, so "apple" comes before "Bay". A plain
        // compare would put "Bay" first, because 'B' sorts before 'a'.
        Collections.sort(parkingListDataSet.parkingList, new Comparator<Parking>() {
            @Override
            public int compare(Parking lhs, Parking rhs) {
                return lhs.getName().toLowerCase(Locale.US).compareTo(rhs.getName().toLowerCase(Locale.US));
            }
        });

        // This caches the full list for later reload calls.
        dataSet = parkingListDataSet;

        return parkingListDataSet;
    }

    @Override
    public void process(DataSet dataSet, Object object) {

    }

    @Override
    public DataSet reload(DataSet dataSet) {
        // A fresh ParkingDataSet holding a copy of the cached list is returned, so changes to the
        // returned list leave the cache untouched.
        ParkingDataSet parkingListDataSet = new ParkingDataSet();
        if(this.dataSet == null){
            load();
        }

        parkingListDataSet.parkingList.clear();

        parkingListDataSet.parkingList.addAll(this.dataSet.parkingList);

        return parkingListDataSet;
    }

    @Override
    public void onReady(DataSet dataSet) {
        // The callback is ignored once the fragment is detached (getActivity() is null) or when no
        // data arrived.
        if(getActivity() == null || dataSet == null){
            return;
        }

        final ParkingDataSet parkingListDataSet = (ParkingDataSet) dataSet;

        // With no entries only the empty layout is made visible. Otherwise the search view is
        // shown.
        if(parkingListDataSet.parkingList.size() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else{
            searchView.setVisibility(View.VISIBLE);
        }

        // Tapping anywhere on the search view expands it, not just on its icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The filter is a case-insensitive substring match on the list passed to onReady,
                // so "park" matches "Main Parking". Each keystroke filters the full list again,
                // not the previous result.
                List<Parking> tempList = new ArrayList<Parking>();

                for(Parking p : parkingListDataSet.parkingList){
                    if(p.getName().toLowerCase().contains(newText.toLowerCase())){
                        tempList.add(p);
                    }
                }

                ParkingDataSet tempDataSet = new ParkingDataSet();
                tempDataSet.parkingList = tempList;

                showParkingList(tempDataSet);
                // The empty layout is hidden on every query change, even when nothing matches.
                emptyLayout.setVisibility(View.GONE);

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        showParkingList(parkingListDataSet);

    }

    private void showParkingList(ParkingDataSet parkingListDataSet){
        if (adapter == null) {
            // First display: create the adapter and wrap it with separators
            adapter = new ParkingListAdapter(parkingListDataSet);
            adapter.onResume();
            List factories = new ArrayList<>();

            factories.add(new ParkingSeparatorFactory(getActivity()));

            SeparatorAdapter separatorAdapter = new SeparatorAdapter<>(adapter, factories);

            setListAdapter(separatorAdapter);
        }
        else{
            adapter.setData(parkingListDataSet);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Data set passed between load, reload, onReady and the adapter. It only holds the parking
     * list.
     */
    static final class ParkingDataSet implements DataSet{
        public List<Parking> parkingList = new ArrayList<Parking>();
    }
}
