/*
 * Shows the pin types inside one category of a map as toggles. newInstance puts the map and
 * category ids into the arguments, and onViewCreated reads them back. It labels the screen with
 * the category name from ModelCore, loads the types through the activity-scoped MapViewModel and
 * binds them to a MapFiltersAdapter. Each tap flips the checkbox, writes the new state through
 * updateType and sends an analytics event. The toolbar's back arrow pops the fragment back stack,
 * returning to the screen that added this one.
 */
package com.bridania.master.map.filter;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.map.MapViewModel;
import com.bridania.master.map.filter.models.MapPinCategoryFilter;
import com.bridania.master.model.Map;
import com.bridania.master.model.MapPinCategories;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.Utils;

import java.util.List;

public class MapTypesFragment extends Fragment {

    //Bundle
    public static final String MAP_ID = "map_id";
    public static final String CATEGORY_ID = "category_id";

    //View Models
    private MapViewModel mMapViewModel;

    public MapTypesFragment() {

    }

    /**
     * Both ids are stored as longs; a missing key would read back as 0 in onViewCreated.
     */
    public static MapTypesFragment newInstance(long mapId, long categoryId) {
        MapTypesFragment fragment = new MapTypesFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong(MAP_ID, mapId);
        bundle.putLong(CATEGORY_ID, categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_types_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Grab View models
        mMapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);

        final long mapId = getArguments().getLong(MAP_ID);
        final long categoryId = getArguments().getLong(CATEGORY_ID);

        //Grab views
        final TextView typeTextView = view.findViewById(R.id.type_name_label);
        final RecyclerView recyclerView = view.findViewById(R.id.types_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        //toolbar setup, back navigation
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> {
            // Popping reverses the transaction that added this fragment with addToBackStack,
            // returning to the filter list underneath.
            getFragmentManager().popBackStack();
        });
        toolbar.setTitle(Utils.formatTitleText(getContext(), getString(R.string.map_filters)));

        //Set name in categories label text view
        try {
            // If the category lookup throws, the exception is printed and the label keeps its
            // layout text while setup continues.
            typeTextView.setText(((MapPinCategories) ModelCore.getCore().requestModel(Model.ModelType.MAP_PIN_CATEGORY, categoryId)).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Grab db
        Database db = DatabaseFactory.getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());
        // The types come back as a plain list, so the query runs on the main thread during view
        // creation.
        final List<MapPinCategoryFilter> categories = mMapViewModel.getMapPinTypes(db, mapId, categoryId);

        // The same adapter class as the category screen is used, but here every tap is a plain
        // toggle with no further drill-down.
        recyclerView.setAdapter(new MapFiltersAdapter(categories, (category, checkBox) -> {
            //Toggle checkbox
            checkBox.setChecked(!checkBox.isChecked());

            //Update database
            mMapViewModel.updateType(db, category.getId(), mapId, checkBox.isChecked());

            //Event value is 1 for checked, 0 for unchecked
            String checked = checkBox.isChecked() ? "1" : "0";

            //Set map name label on var to send
            try {
                // The map is looked up on each tap only for its display name. If this throws, the
                // analytics event is skipped, but the database update above has already been made.
                // A checked box sends the string "1", parsed to the value 1L.
                Map map = (Map) ModelCore.getCore().requestModel(Model.ModelType.MAP, mapId);

                //Fire off analytic with the checked state as value
                AnalyticsManagerVersion4.trackEvent(
                        getContext(),
                        (getString(R.string.analytics_category_map) + " " + map.getDisplayName()),
                        getString(R.string.analytics_action_filter),
                        category.getName(),
                        Long.parseLong(checked));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }
}
