package com.nortazo.mango.model;

/**
 * What a search keyword looked for. name() is part of the keyword ids and database paths.
 */
public enum KeywordTypeEnum {
    author,
    book
}
