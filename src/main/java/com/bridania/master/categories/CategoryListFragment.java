/*
 * Shows the category list. It asks CategoryListViewModel for the categories in the active app's
 * database and hands the loaded list to CategoryListSubscriber. The subscriber fills the
 * RecyclerView and wires item taps to one shared confirmation dialog. Subscriptions go into a
 * CompositeDisposable made in onViewCreated and disposed in onDestroy, where the dialog is also
 * dismissed. The toolbar body text shows only while the app bar is fully expanded.
 */
package com.bridania.master.categories;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bridania.master.R;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.view.FestCardDialog;
import com.bridania.master.view.FestTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Category listing fragment.
 */

public class CategoryListFragment extends Fragment{

    /**
     * Set in onViewCreated; disposing it in onDestroy stops a pending query from delivering to
     * this fragment's views.
     */
    private CompositeDisposable disposables;
    /**
     * One dialog reused for every category choice. CategorySelectedListener sets its text and
     * button handlers each time it opens.
     */
    private FestCardDialog categoryConfirmDialog;

    public static CategoryListFragment newInstance() { return new CategoryListFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.category_list_landing_layout, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        disposables = new CompositeDisposable();

        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_layout);

        RecyclerView recyclerView = view.findViewById(R.id.category_list_recycler);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        final FestTextView bodyText = view.findViewById(R.id.toolbar_body_text);

        // Built once per view creation with the modal layout; its child views are found by id when
        // a category is picked.
        categoryConfirmDialog = new FestCardDialog(getContext());
        categoryConfirmDialog.setContentView(R.layout.category_list_selected_modal);

        // ViewModelProviders scopes the view model to this fragment, so the same instance comes
        // back across configuration changes.
        CategoryListViewModel viewModel = ViewModelProviders.of(this).get(CategoryListViewModel.class);

        // Categories are read from the database of the currently active app, chosen by the app id
        // in preferences.
        Database database = DatabaseFactory.getAppDatabase(PreferencesFactory.getActiveAppPreferences().getAppId());

        // The query runs on the io scheduler. The result is handled on the main thread because the
        // subscriber changes views. A failed query only ends the loading, leaving the list empty.
        disposables.add(viewModel
                .getCategoryList(database)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CategoryListSubscriber(this, progressBar, recyclerView, categoryConfirmDialog, database), throwable -> {
                    progressBar.setVisibility(View.GONE);
                    throwable.printStackTrace();
                }));
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // The offset is 0 only when the app bar is fully expanded; scrolling makes
                        // it negative, which hides the body text.
                        if (verticalOffset==0) {
                            bodyText.setVisibility(View.VISIBLE);
                        }
                        else{
                            bodyText.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Disposing first keeps a late query result from reaching destroyed views; dismissing
        // closes the dialog if it is still showing.
        disposables.dispose();
        categoryConfirmDialog.dismiss();
        super.onDestroy();
    }
}
