/*
 * Pairs a book id with the chapter list loaded for it; the list reference is kept as passed,
 * neither copied nor guarded against null or empty lists.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Chapter;

import java.util.List;

/**
 * The chapter list of a book was loaded.
 */
public class OnUpdateChapterEvent {

    private String bookId;
    private List<Chapter> chapters;

    public OnUpdateChapterEvent(String bookId, List<Chapter> chapters) {
        this.bookId = bookId;
        this.chapters = chapters;
    }

    public String getBookId() {
        return bookId;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }
}
