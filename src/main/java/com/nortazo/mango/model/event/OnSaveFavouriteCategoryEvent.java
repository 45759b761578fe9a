package com.nortazo.mango.model.event;

/**
 * Stores a category the user looked at, for suggestions.
 */
public class OnSaveFavouriteCategoryEvent {

    private String categoryId;

    public OnSaveFavouriteCategoryEvent(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
