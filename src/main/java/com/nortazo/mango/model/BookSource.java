package com.nortazo.mango.model;

/**
 * Publisher site a book or quotation was taken from, stored by name().
 */
public enum BookSource {
    sachhoc("sachhoc.com");

    private final String domain;

    BookSource(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }
}
