/*
 * Receives the loaded category list on the main thread and hides the progress bar. It sets up the
 * RecyclerView with a linear layout, a default animator and a CategoryListRecyclerAdapter. The
 * adapter's selection callback opens the confirmation dialog through CategorySelectedListener.
 */
package com.bridania.master.categories;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.bridania.master.database.Database;
import com.bridania.master.view.FestCardDialog;

import io.reactivex.functions.Consumer;

import java.util.List;

final class CategoryListSubscriber implements Consumer {

    CategoryListSubscriber(CategoryListFragment fragment, ProgressBar progressBar, RecyclerView recyclerView, FestCardDialog categoryConfirmDialog, Database database) {

        this.fragment = fragment;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.dialog = categoryConfirmDialog;
        this.database = database;
    }

    @Override
    public final void accept(Object it) {

        // The raw cast relies on CategoryListCallable returning a List of Categories from the
        // category query.
        List result = (List)it;

            progressBar.setVisibility(View.GONE);

            // Tells the RecyclerView that item changes will not change its own size, so it can
            // skip relayout.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            CategoryListRecyclerAdapter adapter = new CategoryListRecyclerAdapter(result, new CategorySelectedListener(fragment, dialog, database));

            recyclerView.setAdapter(adapter);
    }

    private final CategoryListFragment fragment;
    private final ProgressBar progressBar;
    private final RecyclerView recyclerView;
    private final FestCardDialog dialog;
    private final Database database;

}
