/*
 * Decides where a name-sorted list of Parking rows gets a letter header, and builds that header
 * from the lineup_separator layout, which must be a TextView. Both methods derive the letter the
 * same way, so the header text and its placement agree.
 */
package com.bridania.master.parking;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.adapter.SeparatorAdapter;
import com.bridania.master.model.Parking;

import java.util.Locale;

/**
 * Puts a letter separator wherever the first letter of the lots' names changes, for a list sorted
 * by name.
 */
public class ParkingSeparatorFactory implements SeparatorAdapter.SeparatorFactory {

    private final LayoutInflater mInflater;

    public ParkingSeparatorFactory(Activity activity) {
        mInflater = activity.getLayoutInflater();
    }

    /**
     * Upper-cases the first character in the US locale, so "bay" and "Bay" share "B". An empty
     * name gives "", which groups with other empty names.
     */
    private static String letter(ListAdapter adapter, int position) {
        String name = ((Parking) adapter.getItem(position)).getName();
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.US);
    }

    @Override
    public boolean hasSeparator(ListAdapter adapter, int position) {
        return position == 0 || !letter(adapter, position).equals(letter(adapter, position - 1));
    }

    @Override
    public View getSeparatorView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
        TextView separator = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.lineup_separator, parent, false));
        separator.setText(letter(adapter, position));
        return separator;
    }
}
