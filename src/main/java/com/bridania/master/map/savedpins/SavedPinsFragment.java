package com.bridania.master.map.savedpins;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridania.master.R;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.map.MapViewModel;
import com.bridania.master.map.filter.MapFiltersAdapter;
import com.bridania.master.map.filter.MapTypesFragment;
import com.bridania.master.preferences.PreferencesFactory;

/**
 * Lists a map's saved pins. MapFiltersFragment opens it for the map's saved-pin category. It is
 * laid out and navigated like the types screen, with the saved pins in place of types; a tap
 * shows or hides that pin.
 */
public class SavedPinsFragment extends MapTypesFragment {

    public static SavedPinsFragment newInstance(long mapId, long categoryId) {
        SavedPinsFragment fragment = new SavedPinsFragment();
        fragment.setArguments(MapTypesFragment.newInstance(mapId, categoryId).getArguments());
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final MapViewModel mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
        Database db = DatabaseFactory.getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());
        ((RecyclerView) view.findViewById(R.id.types_recyclerview)).setAdapter(new MapFiltersAdapter(
                mapViewModel.getSavedPins(db, getArguments().getLong(MAP_ID)), (savedPin, checkBox) -> {
                    checkBox.setChecked(!checkBox.isChecked());
                    mapViewModel.updateSavedPins(savedPin.getId(), checkBox.isChecked());
                }));
    }
}
