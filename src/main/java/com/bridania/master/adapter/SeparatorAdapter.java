/*
 * Presents a flat row list over a wrapped ListAdapter, putting zero or more separator rows ahead
 * of each wrapped item. mapRows builds two parallel lists with one entry per row: the wrapped
 * position, and the factory for a separator row or null for an item row. Every adapter query
 * indexes those lists, so they are rebuilt whenever the wrapped data changes, by the observer
 * registered in the constructor, before the change is passed on. Separator view types are numbered
 * after the wrapped adapter's own types, one per factory.
 */
package com.bridania.master.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts a separator row before each item where a factory asks for one.
 * Item rows keep the wrapped adapter's ids; separator rows are not clickable. The rows follow the
 * wrapped adapter's data changes.
 */
public class SeparatorAdapter<A extends ListAdapter> extends BaseAdapter {

    public interface SeparatorFactory {
        /**
         * Whether a separator row goes before the wrapped adapter's item at the position.
         */
        boolean hasSeparator(ListAdapter adapter, int position);

        View getSeparatorView(ListAdapter adapter, int position, View convertView, ViewGroup parent);
    }

    private final A mAdapter;
    /**
     * List order matters: separators before one item appear in this order, and a factory's index
     * fixes its view type.
     */
    private final List<SeparatorFactory> mFactories;
    // Per row: the wrapped position, and the factory of a separator row (null for an item row).
    private final List<Integer> mPositions = new ArrayList<>();
    private final List<SeparatorFactory> mRowFactories = new ArrayList<>();

    public SeparatorAdapter(A adapter, List<SeparatorFactory> factories) {
        mAdapter = adapter;
        mFactories = factories;
        // Rows are mapped before the observer is registered, so getCount is right from the start.
        mapRows();
        // Each callback rebuilds the mapping before notifying, so the list view reads counts and
        // rows against the new data.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mapRows();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mapRows();
                notifyDataSetInvalidated();
            }
        });
    }

    private void mapRows() {
        mPositions.clear();
        mRowFactories.clear();
        // Example: two wrapped items and one factory that answers true only for position 0 give
        // the rows separator, item 0, item 1, with positions 0, 0, 1 and factories f, null, null.
        // An empty wrapped adapter gives no rows.
        for (int position = 0; position < mAdapter.getCount(); position++) {
            // Several factories may each add a separator before the same item.
            for (SeparatorFactory factory : mFactories) {
                if (factory.hasSeparator(mAdapter, position)) {
                    mPositions.add(position);
                    mRowFactories.add(factory);
                }
            }
            mPositions.add(position);
            mRowFactories.add(null);
        }
    }

    @Override
    public int getCount() {
        return mPositions.size();
    }

    @Override
    public Object getItem(int position) {
        return mRowFactories.get(position) == null ? mAdapter.getItem(mPositions.get(position)) : null;
    }

    @Override
    public long getItemId(int position) {
        // Separator rows have id -1.
        return mRowFactories.get(position) == null ? mAdapter.getItemId(mPositions.get(position)) : -1;
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        // One view type is counted per factory, whether or not it adds any rows.
        return mAdapter.getViewTypeCount() + mFactories.size();
    }

    @Override
    public int getItemViewType(int position) {
        SeparatorFactory factory = mRowFactories.get(position);
        // Example: with two wrapped view types, the factory at index 1 gets type 3.
        return factory == null ? mAdapter.getItemViewType(mPositions.get(position))
                : mAdapter.getViewTypeCount() + mFactories.indexOf(factory);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because separator rows are disabled, so the list view asks isEnabled row by row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mRowFactories.get(position) == null && mAdapter.isEnabled(mPositions.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeparatorFactory factory = mRowFactories.get(position);
        // A separator view is given the wrapped position of the item it comes before.
        return factory == null ? mAdapter.getView(mPositions.get(position), convertView, parent)
                : factory.getSeparatorView(mAdapter, mPositions.get(position), convertView, parent);
    }
}
