/*
 * Opens the shared confirmation dialog for the chosen category and shows its name. It wires the
 * cancel button to dismiss the dialog and the confirm button to save the choice through
 * ConfirmClickListener.
 */
package com.bridania.master.categories;

import com.bridania.master.R;
import com.bridania.master.database.Database;
import com.bridania.master.model.Categories;
import com.bridania.master.view.FestButton;
import com.bridania.master.view.FestCardDialog;
import com.bridania.master.view.FestTextView;

final class CategorySelectedListener implements CategoryListRecyclerAdapter.OnCategorySelectedListener {

    CategorySelectedListener(CategoryListFragment fragment, FestCardDialog dialog, Database database) {

        this.fragment = fragment;
        this.dialog = dialog;
        this.database = database;
    }

    @Override
    public final void onCategorySelected(Categories category) {
        dialog.show();

        FestTextView titleView = dialog.findViewById(R.id.category_choice_text);

        titleView.setText(category.getCategoryName());

        FestButton cancelButton = dialog.findViewById(R.id.category_cancel_button);
        FestButton confirmButton = dialog.findViewById(R.id.category_confirm_button);

        // Both listeners are replaced on each selection, so confirm always saves the category
        // picked most recently.
        cancelButton.setOnClickListener(new CancelClickListener(dialog));
        confirmButton.setOnClickListener(new ConfirmClickListener(this, category, database));
    }

    /**
     * Package-private so ConfirmClickListener can use the fragment for its context, strings and
     * starting the next activity.
     */
    final CategoryListFragment fragment;
    final FestCardDialog dialog;
    final Database database;

}
