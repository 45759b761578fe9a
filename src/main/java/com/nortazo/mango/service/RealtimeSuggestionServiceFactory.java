package com.nortazo.mango.service;

import com.nortazo.mango.service.impl.FirebaseRealtimeSuggestionServiceImpl;

/**
 * Hands out the service of the autocomplete-suggestions database, which is separate from the
 * main one.
 */
public class RealtimeSuggestionServiceFactory {

    public static final String DB_URL = "https://mango-suggestion-rtdb.firebaseio.com";

    public static IFirebaseRealtimeSuggestionService pickService() {
        return FirebaseRealtimeSuggestionServiceImpl.getInstance(DB_URL);
    }
}
