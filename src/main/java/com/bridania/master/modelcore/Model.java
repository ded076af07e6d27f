package com.bridania.master.modelcore;

/**
 * A model that ModelCore reads from the active app's database, by type and id.
 */
public interface Model {

    enum ModelType {
        PARKING("Parking", "ParkingId"),
        MAP("Maps", "MapId"),
        MAP_PIN_CATEGORY("MapPinCategories", "MapPinCategoryId");

        final String table;
        final String idColumn;

        ModelType(String table, String idColumn) {
            this.table = table;
            this.idColumn = idColumn;
        }
    }
}
