package com.nortazo.mango.model.event;

/**
 * A book was added to a user collection (coverUrl: cover of the book).
 */
public class OnAddBookToCollectionEvent {

    private String collectionId;
    private String bookId;
    private String coverUrl;

    public OnAddBookToCollectionEvent(String collectionId, String bookId, String coverUrl) {
        this.collectionId = collectionId;
        this.bookId = bookId;
        this.coverUrl = coverUrl;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
