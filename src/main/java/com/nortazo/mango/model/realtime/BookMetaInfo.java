package com.nortazo.mango.model.realtime;

/**
 * Extra information on a book (realtime "book_info/<bookId>"); id is the key.
 */
public class BookMetaInfo {

    private String id;

    public BookMetaInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
