/*
 * Mutable holder for one map marker, filled through setters, with no checks on the values. The
 * name, icon, color and category fields supply what a marker shows. mType says which kind of
 * entity the marker stands for, and mEntityId says which row of that kind.
 */
package com.bridania.master.map.models;

/**
 * A marker on the map. Type is 0 POI, 1 stage, 2 saved pin, 3 friend or 4 parking lot.
 */
public class Pin {

    /**
     * Read together with mType: the id alone does not say which kind of entity it belongs to.
     */
    private long mEntityId;
    private int mType;
    private String mName;
    private String mDescription;
    private double mLatitude;
    private double mLongitude;
    private String mIconUrl;
    /**
     * Kept as text, as in the schema's CategoryColor column.
     */
    private String mColor;
    private boolean mCanGroup;
    /**
     * 0 until set, as for any long field.
     */
    private long mMapPinCategoryId;
    private String mMapPinCategoryName;

    public long getEntityId() {
        return mEntityId;
    }

    public void setEntityId(long entityId) {
        mEntityId = entityId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public void setCanGroup(boolean canGroup) {
        mCanGroup = canGroup;
    }

    public long getMapPinCategoryId() {
        return mMapPinCategoryId;
    }

    public void setMapPinCategoryId(long mapPinCategoryId) {
        mMapPinCategoryId = mapPinCategoryId;
    }

    public String getMapPinCategoryName() {
        return mMapPinCategoryName;
    }

    public void setMapPinCategoryName(String mapPinCategoryName) {
        mMapPinCategoryName = mapPinCategoryName;
    }
}
