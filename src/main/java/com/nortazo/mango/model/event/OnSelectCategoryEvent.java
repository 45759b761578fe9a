package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Category;

/**
 * A category was selected or unselected in the category filter.
 */
public class OnSelectCategoryEvent {

    private Category category;
    private boolean select;

    public OnSelectCategoryEvent(Category category, boolean select) {
        this.category = category;
        this.select = select;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isSelect() {
        return select;
    }
}
