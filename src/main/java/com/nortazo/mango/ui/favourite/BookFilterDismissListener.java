package com.nortazo.mango.ui.favourite;

/**
 * Implemented by the fragment given to BookFavouriteFilterDialog, which calls it 500 ms after the
 * filter is applied.
 */
public interface BookFilterDismissListener {
    void onFilterApply();
}
