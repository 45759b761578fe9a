/*
 * Links a highlight to a book only through bookId, so the Book itself must be looked up
 * separately; time is boxed and is null when the JSON lacks it.
 */
package com.nortazo.mango.model;

/**
 * A highlighted book on the home screen (collection "book_highlight").
 */
public class BookHighlight {

    private String id;
    private String bookId;
    private Long time;

    public BookHighlight() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
