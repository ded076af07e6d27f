package com.bridania.master.userdb;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bridania.master.database.Database;

/**
 * The user's choice of one category. Dirty marks a choice not yet synced.
 */
public class SelectedCategory {

    private final long mCategoryId;
    private boolean mIsSelected;
    private boolean mIsDirty;

    public SelectedCategory(long categoryId) {
        mCategoryId = categoryId;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public void setIsDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }

    /**
     * Replaces any earlier row of the same category.
     */
    public void save(Database userDatabase) {
        ContentValues values = new ContentValues();
        values.put("CategoryId", mCategoryId);
        values.put("IsSelected", mIsSelected);
        values.put("IsDirty", mIsDirty);
        userDatabase.insertWithOnConflict("SelectedCategory", values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
