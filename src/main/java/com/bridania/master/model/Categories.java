package com.bridania.master.model;

import android.database.Cursor;

/**
 * A row of Categories. A parent id of 0 means the category has no parent.
 */
public class Categories {

    private final long mId;
    private final String mCategoryName;
    private final long mCategoryParentId;

    /**
     * Reads CategoryId, CategoryName and CategoryParentId, in that order.
     */
    Categories(Cursor cursor) {
        mId = cursor.getLong(0);
        mCategoryName = cursor.getString(1);
        mCategoryParentId = cursor.getLong(2);
    }

    public long getId() {
        return mId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public long getCategoryParentId() {
        return mCategoryParentId;
    }
}
