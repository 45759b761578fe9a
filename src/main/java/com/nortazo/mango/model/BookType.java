package com.nortazo.mango.model;

/**
 * Kind of book, stored by name() in the "book_type" field.
 */
public enum BookType {
    audio,
    comic,
    epub,
    pdf,
    poem,
    quotations,
    story_epub,
    summary_epub;

    /**
     * Audio books and comics are split into chapter files, so the size of their book file says
     * nothing about the book.
     */
    public static boolean canNotCalcSizeChapter(BookType bookType) {
        return audio == bookType || comic == bookType;
    }

    /**
     * Every kind of book can be downloaded; quotations are not books.
     */
    public static boolean supportDownload(BookType bookType) {
        return bookType != null && quotations != bookType;
    }
}
