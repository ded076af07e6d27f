package com.bridania.master.map.savedpins;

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
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.map.MapViewModel;
import com.bridania.master.map.filter.MapFiltersAdapter;
import com.bridania.master.model.MapPinCategories;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.Utils;

/**
 * Lists a map's saved pins. MapFiltersFragment opens it for the map's saved-pin category; a tap
 * shows or hides that pin.
 */
public class SavedPinsFragment extends Fragment {

    public static final String MAP_ID = "map_id";
    public static final String CATEGORY_ID = "category_id";

    public static SavedPinsFragment newInstance(long mapId, long categoryId) {
        SavedPinsFragment fragment = new SavedPinsFragment();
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

        final MapViewModel mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
        final long mapId = getArguments().getLong(MAP_ID);
        final long categoryId = getArguments().getLong(CATEGORY_ID);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        toolbar.setTitle(Utils.formatTitleText(getContext(), getString(R.string.map_filters)));

        try {
            ((TextView) view.findViewById(R.id.type_name_label)).setText(
                    ((MapPinCategories) ModelCore.getCore().requestModel(Model.ModelType.MAP_PIN_CATEGORY, categoryId)).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Database db = DatabaseFactory.getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());
        final RecyclerView recyclerView = view.findViewById(R.id.types_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new MapFiltersAdapter(mapViewModel.getSavedPins(db, mapId), (savedPin, checkBox) -> {
            checkBox.setChecked(!checkBox.isChecked());
            mapViewModel.updateSavedPins(savedPin.getId(), checkBox.isChecked());
        }));
    }
}
