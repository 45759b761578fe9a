package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Author;

/**
 * The author shown on the detail screen was loaded.
 */
public class OnUpdateAuthorEvent {

    private Author author;

    public OnUpdateAuthorEvent(Author author) {
        this.author = author;
    }

    public Author getAuthor() {
        return author;
    }
}
