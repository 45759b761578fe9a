package com.nortazo.mango.service;

import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.service.impl.TamarindFirebaseNewsSearchServiceImpl;

/**
 * Hands out the search backend for a provider name. Each backend is one process-wide instance.
 */
public class NewsSearchFactory {

    private static final INewsSearchService TAMARIND_FIREBASE_SERVICE = new TamarindFirebaseNewsSearchServiceImpl();

    public static INewsSearchService pickService(String provider) {
        if (NewsProvider.TAMARIND_FIREBASE.equals(provider)) {
            return TAMARIND_FIREBASE_SERVICE;
        }
        throw new IllegalArgumentException("Unknown news provider: " + provider);
    }
}
