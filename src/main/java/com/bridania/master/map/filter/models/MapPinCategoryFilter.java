package com.bridania.master.map.filter.models;

/**
 * One row of the map filters: a pin category, a POI type, a saved pin or a friend. Entity type is
 * 0 POI, 1 stage, 2 saved pins, 3 friend or 4 parking. Enabled is null when the filter maps hold
 * no state for it.
 */
public class MapPinCategoryFilter {

    private long mId;
    private String mName;
    private int mEntityType;
    private String mImageUrl;
    private String mColor;
    private Boolean mEnabled;
    private boolean mHasTypes;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getEntityType() {
        return mEntityType;
    }

    public void setEntityType(int entityType) {
        mEntityType = entityType;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public Boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(Boolean enabled) {
        mEnabled = enabled;
    }

    public boolean hasTypes() {
        return mHasTypes;
    }

    public void setHasTypes(boolean hasTypes) {
        mHasTypes = hasTypes;
    }
}
