package com.nortazo.mango.model;

/**
 * App and book language. name() is the locale language code and the value of a book's "lang"
 * field; the value is the short label shown on a book.
 */
public enum Lang {
    en("EN"),
    vi("VI"),
    en_vi("EN-VI");

    private final String value;

    Lang(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
