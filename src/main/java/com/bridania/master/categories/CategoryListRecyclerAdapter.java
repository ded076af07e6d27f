/*
 * Binds a list of categories to rows that show each category's name. A tapped row's category goes
 * to the OnCategorySelectedListener given at construction. The list is kept by reference, so
 * getItemCount reads its current size.
 */
package com.bridania.master.categories;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.model.Categories;

import java.util.List;

public class CategoryListRecyclerAdapter extends RecyclerView.Adapter<CategoryListRecyclerAdapter.ViewHolder> {

    private List<Categories> categories;
    private OnCategorySelectedListener listener;

    /**
     * Callback for a row tap; CategorySelectedListener implements it to open the confirmation
     * dialog.
     */
    interface OnCategorySelectedListener {
        void onCategorySelected(Categories category);
    }

    public CategoryListRecyclerAdapter(List<Categories> categories, OnCategorySelectedListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        // each data item is just a category object
        public ViewHolder(View view) {
            super(view);
            // The title view is found once per holder, so binding only sets text.
            titleView = view.findViewById(R.id.track_title);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_list_item, parent, false);

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String categoryName = categories.get(position).getCategoryName();

        holder.titleView.setText(categoryName);
        // Holders are recycled, so a new listener is set on every bind. It reads the category at
        // the position bound at that time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCategorySelected(categories.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
