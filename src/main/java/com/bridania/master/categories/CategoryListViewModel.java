/*
 * Supplies the category list as a Single that runs CategoryListCallable's query only when
 * subscribed, so the caller chooses the thread.
 */
package com.bridania.master.categories;

import android.arch.lifecycle.ViewModel;

import com.bridania.master.database.Database;
import com.bridania.master.model.Categories;

import io.reactivex.Single;

import java.util.List;

public class CategoryListViewModel extends ViewModel {

    public CategoryListViewModel() { }

    public Single<List<Categories>> getCategoryList(final Database database){

        return Single.fromCallable(new CategoryListCallable(this, database));
    }
}
