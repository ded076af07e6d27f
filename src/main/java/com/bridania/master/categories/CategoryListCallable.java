/*
 * Loads all categories together with their parents from the given database when called.
 * CategoryListViewModel wraps it in a Single, so the query runs only on subscription.
 */
package com.bridania.master.categories;

import com.bridania.master.database.Database;
import com.bridania.master.model.ModelQueries;

import java.util.concurrent.Callable;

final class CategoryListCallable implements Callable {

    CategoryListCallable(CategoryListViewModel viewModel, Database database) {

        this.viewModel = viewModel;
        this.database = database;
    }

    @Override
    public final Object call() {

        return ModelQueries.getAllCategoriesWithParents(database);

    }

    private final CategoryListViewModel viewModel;
    private final Database database;

}
