/*
 * Pairs a searched keyword with its keyword type; both are set only by the constructor and kept as
 * given, including null or untrimmed text.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.KeywordTypeEnum;

/**
 * Stores a searched keyword.
 */
public class OnSaveSearchKeywordEvent {

    private String keyword;
    private KeywordTypeEnum type;

    public OnSaveSearchKeywordEvent(String keyword, KeywordTypeEnum type) {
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
