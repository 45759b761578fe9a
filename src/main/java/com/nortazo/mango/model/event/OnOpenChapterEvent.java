package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Chapter;

/**
 * A chapter was picked in a table of contents.
 */
public class OnOpenChapterEvent {

    private Chapter chapter;

    public OnOpenChapterEvent(Chapter chapter) {
        this.chapter = chapter;
    }

    public Chapter getChapter() {
        return chapter;
    }
}
