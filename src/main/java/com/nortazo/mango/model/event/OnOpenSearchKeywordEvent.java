package com.nortazo.mango.model.event;

/**
 * Runs a search for a tapped keyword.
 */
public class OnOpenSearchKeywordEvent {

    private String keyword;

    public OnOpenSearchKeywordEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
