package com.nortazo.mango.model;

/**
 * Language filter of the book search. ALL gives no filter (null).
 */
public enum SearchBookLang {
    ALL(null),
    EN(Lang.en.name()),
    EN_VI(Lang.en_vi.name()),
    VI(Lang.vi.name());

    private final String langAsString;

    SearchBookLang(String langAsString) {
        this.langAsString = langAsString;
    }

    /**
     * The value of a book's "lang" field to filter on, or null for no filter.
     */
    public String getLangAsString() {
        return langAsString;
    }
}
