package com.nortazo.mango.model;

/**
 * Book type filter of the book search. ALL gives no filter (null).
 */
public enum SearchBookTypeMode {
    ALL(null),
    AUDIO(BookType.audio.name()),
    COMIC(BookType.comic.name()),
    EBOOK(BookType.epub.name()),
    POEM(BookType.poem.name()),
    STORY(BookType.story_epub.name()),
    SUMMARY(BookType.summary_epub.name());

    private final String type;

    SearchBookTypeMode(String type) {
        this.type = type;
    }

    /**
     * The value of a book's "book_type" field to filter on, or null for no filter.
     */
    public String getType() {
        return type;
    }
}
