package com.nortazo.mango.model;

import java.util.Arrays;
import java.util.List;

/**
 * Groups of state keys kept in StateRepository.
 */
public class StateConstGroup {

    private static final List<String> BOOK_LIST_STATE_KEYS = Arrays.asList(
            "LAST_DATA_TOP",
            "LAST_DATA_RECENT",
            "LAST_DATA_HIGHLIGHT",
            "LAST_DATA_TODAY",
            "LAST_DATA_SUGGESTION",
            "LAST_DATA_RELATED_",
            "LAST_DATA_NGONTINH",
            "LAST_DATA_DAUTU",
            "LAST_DATA_TAICHINH",
            "LAST_DATA_KHOINGHIEP",
            "LAST_DATA_BAIHOCKINHDOANH",
            "LAST_DATA_NHANSU",
            "LAST_DATA_MOST_STAR_STUDY_ENGLISH_",
            "LAST_DATA_CATEGORY_DETAIL");

    /**
     * Key prefixes of the cached book lists, which are dropped when the server asks to clean the
     * local cache.
     */
    public static Iterable<String> bookListStateKeys() {
        return BOOK_LIST_STATE_KEYS;
    }
}
