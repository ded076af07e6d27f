package com.bridania.master.map.filter;

import com.bridania.master.map.filter.models.MapPinCategoryFilter;

import java.util.List;

/**
 * Rows of friends on the map filters screen, shown and tapped like the other filters.
 */
public class FriendFiltersAdapter extends MapFiltersAdapter {

    public FriendFiltersAdapter(List<MapPinCategoryFilter> friends, OnClickFilterListener listener) {
        super(friends, listener);
    }
}
