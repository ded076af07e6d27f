/*
 * RecyclerView adapter that binds a list of MapPinCategoryFilter to map_filter_item rows. The
 * adapter only shows state. Flipping the checkbox and recording the change are left to the
 * OnClickFilterListener, as SavedPinsFragment does. The list is held by reference, so changes to
 * it show only after a notify call.
 */
package com.bridania.master.map.filter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.map.filter.models.MapPinCategoryFilter;

import java.util.List;

/**
 * Rows of map filters, each with its name and a checkbox showing whether it is enabled. A tap on
 * a row hands the row's filter and checkbox to the listener, which decides what the tap does.
 */
public class MapFiltersAdapter extends RecyclerView.Adapter<MapFiltersAdapter.ViewHolder> {

    public interface OnClickFilterListener {
        void onClick(MapPinCategoryFilter filter, CheckBox checkBox);
    }

    /**
     * Finds the name and checkbox views once per row view, and recycled rows reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final CheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.filter_name);
            checkBox = view.findViewById(R.id.filter_checkbox);
        }
    }

    /**
     * The caller's list, not copied.
     */
    private final List<MapPinCategoryFilter> mFilters;
    private final OnClickFilterListener mListener;

    public MapFiltersAdapter(List<MapPinCategoryFilter> filters, OnClickFilterListener listener) {
        mFilters = filters;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false, because RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.map_filter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final MapPinCategoryFilter filter = mFilters.get(position);
        holder.nameView.setText(filter.getName());
        // A null enabled state shows as unchecked.
        holder.checkBox.setChecked(Boolean.TRUE.equals(filter.isEnabled()));
        // The listener is set again on every bind, replacing the one from the row's last position.
        // It captures this position's filter and the holder's checkbox, so the listener can flip
        // the box without a rebind.
        holder.itemView.setOnClickListener(v -> mListener.onClick(filter, holder.checkBox));
    }

    @Override
    public int getItemCount() {
        return mFilters.size();
    }
}
