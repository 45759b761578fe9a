/*
 * Same shape as the keyword event for a search that worked, a keyword and its type set once, but
 * the separate class alone marks the keyword as one that found nothing.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.KeywordTypeEnum;

/**
 * Stores a keyword that found nothing.
 */
public class OnSaveSearchKeywordFailedEvent {

    private String keyword;
    private KeywordTypeEnum type;

    public OnSaveSearchKeywordFailedEvent(String keyword, KeywordTypeEnum type) {
        this.keyword = keyword;
        this.type = type;
    }

    public String getKeyword() {
        return keyword;
    }

    public KeywordTypeEnum getType() {
        return type;
    }
}
