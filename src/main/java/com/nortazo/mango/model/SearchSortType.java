package com.nortazo.mango.model;

/**
 * Sort order of a search: most favourites, oldest first, newest first.
 */
public enum SearchSortType {
    BY_FAVOURITE,
    BY_TIME,
    BY_TIME_DESC
}
