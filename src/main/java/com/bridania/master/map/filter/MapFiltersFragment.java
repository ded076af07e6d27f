/*
 * Shows the filter screen for one map: a list of pin categories that can be toggled or opened,
 * plus an optional section for location sharing and friends. onViewCreated reads the map id from
 * the arguments and loads the map through ModelCore. It gets the categories through the
 * activity-scoped MapViewModel. It then sets the visibility of the friends, share and login views
 * from three things: the map's sharing flag, whether a Facebook token exists, and the current
 * sharing state. A category tap either pushes SavedPinsFragment or MapTypesFragment over the
 * content view, or flips a checkbox and writes the new state through the view model. Friend lists
 * come either from the view model's cached friends map or from an Rx load that onDestroy disposes
 * of.
 */
package com.bridania.master.map.filter;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.facebook.FacebookFragment;
import com.bridania.master.facebook.FacebookUtil;
import com.bridania.master.map.MapViewModel;
import com.bridania.master.map.filter.models.MapPinCategoryFilter;
import com.bridania.master.map.savedpins.SavedPinsFragment;
import com.bridania.master.model.Map;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.sharing.LocationShareManager;
import com.bridania.master.util.Utils;
import com.bridania.master.view.FestToggle;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapFiltersFragment extends Fragment {

    private static final String TAG = "MapFiltersFragment";
    public static final int MAP_FILTERS_RESULT = 284;
    public static final String MAP_ID = "map_id";

    //View Models
    private MapViewModel mMapViewModel;

    private Map mMap;
    private FacebookFragment mFacebookFragment;

    //Rx Disposables
    private CompositeDisposable mCompositeDisposable;

    //Views
    private RecyclerView mFriendsRecyclerView;

    public MapFiltersFragment() {

    }

    /**
     * Stores the map id in the arguments bundle so it survives fragment recreation; onViewCreated
     * reads it back with getLong, which gives 0 if the key is absent.
     */
    public static MapFiltersFragment newInstance(long mapId) {
        MapFiltersFragment fragment = new MapFiltersFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong(MAP_ID, mapId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_filters_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Menu
        setHasOptionsMenu(true);

        //Rx Support
        mCompositeDisposable = new CompositeDisposable();
        // The login button's click listener below calls this instance, so it is fetched here
        // before any listener can fire.
        mFacebookFragment = FacebookFragment.getInstance(getFragmentManager());

        //Grab View models
        mMapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);

        final long mapId = getArguments().getLong(MAP_ID);

        //Grab views
        final RecyclerView recyclerView = view.findViewById(R.id.points_of_interest_recylerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final LinearLayout friendsLayout = view.findViewById(R.id.friends);
        final LinearLayout friendsListLayout = view.findViewById(R.id.friends_list);
        mFriendsRecyclerView = view.findViewById(R.id.friends_recylerview);

        final RelativeLayout facebookButton = view.findViewById(R.id.facebook_login_btn);
        final RelativeLayout shareLocationLayout = view.findViewById(R.id.map_filter_location_share);
        final FestToggle shareLocationSwitch = view.findViewById(R.id.map_filter_location_toggle);

        mFriendsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The action bar is read only after the toolbar is installed, so the up arrow settings
        // apply to this fragment's toolbar.
        ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }
        // Delegates to the activity's back handling, which pops this fragment if it was added with
        // a back stack entry.
        toolbar.setNavigationOnClickListener(v -> {
            getActivity().onBackPressed();
        });
        toolbar.setTitle(Utils.formatTitleText(getContext(), getString(R.string.map_filters)));

        //Grab map
        try {
            // The model core returns a generic model looked up by type and id, which is cast to
            // Map; the saved-pin category id and display name used by the click listener come from
            // this object.
            mMap = (Map) ModelCore.getCore().requestModel(Model.ModelType.MAP, mapId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The database is chosen by the active app id, and this same handle is captured by the
        // category click listener below.
        Database db = DatabaseFactory.getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());

        // Visibility table: sharing disabled hides all three sections; enabled with no token shows
        // only the login button; token plus sharing on shows the friends list filled from cache;
        // token plus sharing off shows the section but hides the list.
        if (mMap.isLocationSharingEnabled()) {

            friendsLayout.setVisibility(View.VISIBLE);

            shareLocationLayout.setVisibility(View.VISIBLE);
            // The switch mirrors LocationShareManager's global sharing state, not a value stored
            // per map.
            shareLocationSwitch.setChecked(LocationShareManager.isSharingLocation());

            if (FacebookUtil.getAccessToken() != null) {

                friendsListLayout.setVisibility(View.VISIBLE);
                facebookButton.setVisibility(View.GONE);

                if (LocationShareManager.isSharingLocation()) {

                    friendsLayout.setVisibility(View.VISIBLE);
                    friendsListLayout.setVisibility(View.VISIBLE);
                    // Uses the friends already cached in the view model instead of starting a new
                    // load.
                    displayFacebookFriends();

                } else {

                    friendsLayout.setVisibility(View.VISIBLE);
                    friendsListLayout.setVisibility(View.GONE);

                }
            } else {
                friendsListLayout.setVisibility(View.GONE);
                facebookButton.setVisibility(View.VISIBLE);
                shareLocationLayout.setVisibility(View.GONE);
            }
        } else {
            friendsLayout.setVisibility(View.GONE);
            friendsListLayout.setVisibility(View.GONE);
            shareLocationLayout.setVisibility(View.GONE);
        }

        //Location share switch
        shareLocationSwitch.setOnClickListener(v -> {
            shareLocationSwitch.toggle(); //check/uncheck switch 'toggle'
            LocationShareManager.toggleLocationSharing();
            // After the manager toggles, the switch is reset from the manager's state, so the
            // screen always ends up matching it: sharing off, then tap, then the manager turns it
            // on and setChecked(true).
            shareLocationSwitch.setChecked(LocationShareManager.isSharingLocation());

            //Setup analytics event
            if (shareLocationSwitch.isChecked()) {
                AnalyticsManagerVersion4.trackEvent(
                        getContext(),
                        getString(R.string.analytics_category_maps),
                        getString(R.string.analytics_action_share_location),
                        getString(R.string.analytics_label_on));

                //Logged in with Facebook, show them their friends
                loadFacebookFriends();
                friendsListLayout.setVisibility(View.VISIBLE);
            } else {
                AnalyticsManagerVersion4.trackEvent(
                        getContext(),
                        getString(R.string.analytics_category_maps),
                        getString(R.string.analytics_action_share_location),
                        getString(R.string.analytics_label_off));
                // Turning sharing off removes friend pins from the map through the view model, not
                // just from this list.
                mMapViewModel.removeFriendsFromMap();
                friendsListLayout.setVisibility(View.GONE);
            }
        });

        //Facebook login button
        facebookButton.setOnClickListener(v -> {
            //Trigger facebook login from within the activity
            mFacebookFragment.loginWithCallback(new FacebookFragment.FacebookCallbackListener() {
                @Override
                public void onFinished() {
                    //FB call completed
                    AnalyticsManagerVersion4.trackEvent(
                            getContext(),
                            getString(R.string.analytics_category_maps),
                            getString(R.string.analytics_action_connect_account),
                            getString(R.string.analytics_label_facebook));

                    // After login, friends load and the share switch appears; the friends list
                    // visibility is left as it was.
                    loadFacebookFriends();
                    facebookButton.setVisibility(View.GONE);
                    shareLocationLayout.setVisibility(View.VISIBLE);
                    shareLocationSwitch.setChecked(LocationShareManager.isSharingLocation());
                }

                @Override
                public void onCanceled() {
                    //done nothing
                }

                @Override
                public void onError() {
                    //done nothing
                }
            });
        });

        //Grab categories
        final List<MapPinCategoryFilter> categories = mMapViewModel.getMapPinCategories(db, mapId);

        for (MapPinCategoryFilter category : categories) { //For each category determine if there are multiple types
            // Only two or more types count as "has types"; a category with exactly one type gives
            // false and behaves as a simple toggle.
            boolean categoryHasMultipleTypes = mMapViewModel.getMapPinTypeCount(db, mapId, category.getId()) > 1;
            category.setHasTypes(categoryHasMultipleTypes);
        }

        // The saved-pin category is checked first, so it always opens SavedPinsFragment even if it
        // also has several types.
        recyclerView.setAdapter(new MapFiltersAdapter(categories, (category, checkBox) -> {
            if (category.getId() == mMap.getSavedPinCategoryId()) {
                //Grab fragment manager
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment fragment = SavedPinsFragment.newInstance(mapId, category.getId());

                // Setup
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.filter_in_right, R.anim.filter_out_right, R.anim.filter_in_right, R.anim.filter_out_right);
                // add rather than replace keeps this fragment under the new one, and the back
                // stack entry lets back or popBackStack remove the pushed screen.
                transaction.add(android.R.id.content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (category.hasTypes()) { //Display additional types filter
                //Grab fragment manager
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment fragment = MapTypesFragment.newInstance(mapId, category.getId());

                // Setup
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.filter_in_right, R.anim.filter_out_right, R.anim.filter_in_right, R.anim.filter_out_right);
                transaction.add(android.R.id.content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } else { //Just a simple toggle
                //Toggle checkbox
                checkBox.setChecked(!checkBox.isChecked());

                //Update database
                mMapViewModel.updateCategory(db, category.getId(), mapId, checkBox.isChecked());

                //Event value is 1 for checked, 0 for unchecked
                String checked = checkBox.isChecked() ? "1" : "0";

                //Fire off analytic with the checked state as value
                AnalyticsManagerVersion4.trackEvent(
                        getContext(),
                        (getString(R.string.analytics_category_map) + " " + mMap.getDisplayName()),
                        getString(R.string.analytics_action_filter),
                        category.getName(),
                        Long.parseLong(checked));
            }
        }));

    }

    /**
     * Copies the values of the view model's friends map into a list by index (keyAt, then get),
     * sorts them by name and binds them to a new FriendFiltersAdapter.
     */
    private void displayFacebookFriends() {
        final List<MapPinCategoryFilter> friends = new ArrayList<>();
        for (int i = 0; i < mMapViewModel.getFriendsMap().size(); i++) {
            final long key = mMapViewModel.getFriendsMap().keyAt(i);
            friends.add(mMapViewModel.getFriendsMap().get(key));
        }

        Collections.sort(friends, new Comparator<MapPinCategoryFilter>() {
            @Override
            public int compare(MapPinCategoryFilter c1, MapPinCategoryFilter c2) {
                // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                // ones: "Zed" comes before "amy".
                return c1.getName().compareTo(c2.getName());
            }
        });

        FriendFiltersAdapter friendsAdapter = new FriendFiltersAdapter(friends, new MapFiltersAdapter.OnClickFilterListener() {
            @Override
            public void onClick(MapPinCategoryFilter category, CheckBox checkBox) {
                // The checkbox is flipped first so that updateFriendPin receives the new state.
                checkBox.setChecked(!checkBox.isChecked());
                //Entity type 3 marks a friend pin
                if (category.getEntityType() == 3) {
                    mMapViewModel.updateFriendPin(category.getId(), checkBox.isChecked());
                }
            }
        });

        mFriendsRecyclerView.setAdapter(friendsAdapter);
    }

    /**
     * Loads friends on a computation thread and delivers them on the main thread. The subscription
     * is held in the composite disposable so that onDestroy can cancel it. Errors are caught by a
     * handler that reads the message and drops it.
     */
    private void loadFacebookFriends() {
        mCompositeDisposable.add(mMapViewModel.getFacebookFriends(getContext(), true, true)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(friends -> {
                    Collections.sort(friends, new Comparator<MapPinCategoryFilter>() {
                        @Override
                        public int compare(MapPinCategoryFilter c1, MapPinCategoryFilter c2) {
                            return c1.getName().compareTo(c2.getName());
                        }
                    });

                    FriendFiltersAdapter friendsAdapter = new FriendFiltersAdapter(friends, (category, checkBox) -> {
                        checkBox.setChecked(!checkBox.isChecked());
                        if (category.getEntityType() == 3) {
                            mMapViewModel.updateFriendPin(category.getId(), checkBox.isChecked());
                        }
                    });

                    // Friend pins for the loaded list are shown on the map before the list adapter
                    // is attached.
                    mMapViewModel.showFriendPins(friends);

                    mFriendsRecyclerView.setAdapter(friendsAdapter);
                }, throwable -> throwable.getMessage()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // setHasOptionsMenu(true) is what makes this callback run; clearing the menu hides items
        // other parts of the screen added while this fragment is shown.
        menu.clear();
    }

    @Override
    public void onDestroy() {
        // Disposing of the subscriptions stops a pending friends load from delivering to this
        // fragment after it is destroyed.
        mCompositeDisposable.dispose();
        super.onDestroy();
    }
}
