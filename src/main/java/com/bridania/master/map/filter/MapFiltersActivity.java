package com.bridania.master.map.filter;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;

import com.bridania.master.base.BaseActivity;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.facebook.FacebookUtil;
import com.bridania.master.map.MapViewModel;
import com.bridania.master.model.Map;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.sharing.LocationShareManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Hosts the filters of the map of the extra "map_id". The map's pins, filter state and shared
 * friends are set up in its MapViewModel first, off the main thread, and the filters are shown
 * once they are ready.
 */
public class MapFiltersActivity extends BaseActivity {

    private Disposable mInitialization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        final long mapId = getIntent().getLongExtra(MapFiltersFragment.MAP_ID, 0);
        final Map map = (Map) ModelCore.getCore().requestModel(Model.ModelType.MAP, mapId);
        final Database db = DatabaseFactory.getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());
        final MapViewModel mapViewModel = ViewModelProviders.of(this).get(MapViewModel.class);

        mInitialization = Completable.concatArray(
                mapViewModel.initializeMap(getApplicationContext(), db, mapId),
                mapViewModel.initializeMapPinCategories(db, mapId),
                mapViewModel.initializeSavedPins(db, mapId, map.getSavedPinCategoryId()),
                // Friends shown when sharing is on, as the filters read them from the view model.
                mapViewModel.getFacebookFriends(getApplicationContext(), FacebookUtil.getAccessToken() != null,
                        LocationShareManager.isSharingLocation()).doOnSuccess(mapViewModel::showFriendPins).ignoreElement())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, MapFiltersFragment.newInstance(mapId)).commit(), Throwable::printStackTrace);
    }

    @Override
    protected void onDestroy() {
        if (mInitialization != null) {
            mInitialization.dispose();
        }
        super.onDestroy();
    }
}
