package com.nortazo.mango.service;

import com.nortazo.mango.model.KeywordSuggestion;
import com.nortazo.mango.model.KeywordTypeEnum;

import java.util.List;

/**
 * Autocomplete suggestions kept in their own Realtime Database.
 */
public interface IFirebaseRealtimeSuggestionService {

    /**
     * Up to limit suggestions of the given type whose text starts with keyword.
     */
    List<KeywordSuggestion> search(String keyword, KeywordTypeEnum keywordTypeEnum, int limit);
}
