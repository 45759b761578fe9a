package com.nortazo.mango.model;

/**
 * Sort order of the author page: by name, or by favourite count. name() is kept in the
 * SETTING_AUTHOR_SORT_TYPE remote setting.
 */
public enum AuthorSortType {
    name,
    favorite
}
