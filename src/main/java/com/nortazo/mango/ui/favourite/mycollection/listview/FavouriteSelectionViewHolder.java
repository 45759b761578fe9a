package com.nortazo.mango.ui.favourite.mycollection.listview;

import android.view.View;
import android.widget.CheckBox;

import com.nortazo.mango.R;
import com.nortazo.mango.ui.favourite.listview.FavouriteViewHolder;

/**
 * Holds one book_item_favourite_selection cell: the favourite book cell views plus the selection
 * checkbox.
 */
public class FavouriteSelectionViewHolder extends FavouriteViewHolder {

    public CheckBox checkboxSelect;

    public FavouriteSelectionViewHolder(View itemView) {
        super(itemView);

        checkboxSelect = itemView.findViewById(R.id.checkboxSelect);
    }
}
