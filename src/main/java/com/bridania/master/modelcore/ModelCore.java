/*
 * Serves as the one shared reader of the active app's database, reached through getCore.
 * requestModel queries the type's table by its id column and wraps the first matching row in that
 * type's model class. requestDataSet runs a loader's load on an IO thread and delivers the result
 * to its onReady on the main thread.
 */
package com.bridania.master.modelcore;

import android.database.Cursor;

import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Map;
import com.bridania.master.model.MapPinCategories;
import com.bridania.master.model.Parking;
import com.bridania.master.modelcore.dataset.DataSet;

import java.util.NoSuchElementException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Reads models and data sets of the active app.
 */
public final class ModelCore {

    private static final ModelCore sCore = new ModelCore();

    private ModelCore() {
    }

    public static ModelCore getCore() {
        return sCore;
    }

    /**
     * Throws NoSuchElementException when the active app's database holds no such model.
     */
    public Model requestModel(Model.ModelType type, long id) {
        // The type supplies the table and the id column, and the id goes in as a bound argument.
        // The null column list selects every column, so the model keeps the whole row.
        Cursor cursor = DatabaseFactory.getAppDatabase().getReadableDatabase().query(type.table, null,
                type.idColumn + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // An empty result throws; when several rows match, only the first is used.
            if (!cursor.moveToFirst()) {
                throw new NoSuchElementException("No " + type + " with id " + id);
            }
            switch (type) {
                case PARKING:
                    return new Parking(cursor);
                case MAP:
                    return new Map(cursor);
                case MAP_PIN_CATEGORY:
                    return new MapPinCategories(cursor);
                default:
                    throw new IllegalArgumentException("Unknown model type " + type);
            }
        } finally {
            // Closes the cursor on both the return and the throw paths.
            cursor.close();
        }
    }

    /**
     * Loads the named data set off the main thread and hands it to the loader's onReady on it.
     */
    public void requestDataSet(String name, final DataSet.DataSetLoader loader) {
        // An error from load is only printed, and onReady is not called for it.
        Single.fromCallable(loader::load)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loader::onReady, Throwable::printStackTrace);
    }
}
