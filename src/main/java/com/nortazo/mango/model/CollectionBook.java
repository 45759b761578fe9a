package com.nortazo.mango.model;

/**
 * A book of an editorial collection.
 */
public class CollectionBook {

    private String bookId;

    public CollectionBook() {
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
