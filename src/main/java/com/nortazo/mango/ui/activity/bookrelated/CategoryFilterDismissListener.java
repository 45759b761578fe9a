/*
 * Lets a host fragment or activity react after a category filter is applied.
 */
package com.nortazo.mango.ui.activity.bookrelated;

public interface CategoryFilterDismissListener {
    void onFilterApply();
}
