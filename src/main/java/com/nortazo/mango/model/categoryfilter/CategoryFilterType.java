package com.nortazo.mango.model.categoryfilter;

/**
 * Kind of category filter list; name() is part of the filter cache keys and the
 * "filter_type" of category_filter documents.
 */
public enum CategoryFilterType {
    BILINGUAL_LANGUAGE,
    BOOK_TYPE_AUDIO,
    BOOK_TYPE_COMIC,
    BOOK_TYPE_EPUB,
    BOOK_TYPE_POEM,
    BOOK_TYPE_STORY,
    BOOK_TYPE_SUMMARY_BOOK,
    FOREIGN_LANGUAGE,
    UNSUPPORT
}
