package com.nortazo.mango.model;

/**
 * How keywords match: ALMOST on the normalized "keywords", PHRASE on "exact_keywords".
 */
public enum SearchMode {
    ALMOST,
    PHRASE
}
