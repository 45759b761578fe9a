package com.nortazo.mango.service;

import com.nortazo.mango.model.KeywordTypeEnum;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.UserKeyword;

/**
 * Searched keywords of the current month, kept in their own Realtime Database.
 */
public interface IFirebaseRealtimeKeywordService {

    /** The most searched keywords of the month, first the most searched. */
    Page<UserKeyword> searchMostStar(KeywordTypeEnum searchType, int size);

    /** The keywords of the month, first the most recently searched. */
    Page<UserKeyword> searchNewest(KeywordTypeEnum searchType, int size);

    /** Counts one more search of the keyword. */
    void save(String keyword, KeywordTypeEnum searchType);
}
