package com.nortazo.mango.service;

import com.nortazo.mango.service.impl.FirebaseRealtimeKeywordServiceImpl;

/**
 * Hands out the service of the searched-keywords database, which is separate from the main one.
 */
public class RealtimeKeywordServiceFactory {

    public static final String DB_URL = "https://mango-keyword-rtdb.firebaseio.com";

    public static IFirebaseRealtimeKeywordService pickService() {
        return FirebaseRealtimeKeywordServiceImpl.getInstance(DB_URL);
    }
}
