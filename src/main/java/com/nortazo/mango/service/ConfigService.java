/*
 * Returns a configuration value by key. It prefers the copy stored in StateRepository and
 * otherwise asks the news-search service picked for TAMARIND_FIREBASE.
 */
package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;

public class ConfigService {
    private Context context;
    private INewsSearchService searchService;
    private StateRepository stateRepository;

    public ConfigService(Context context) {
        this.context = context;
        this.stateRepository = new StateRepository(context);
        // The service is chosen once per instance.
        this.searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
    }

    /**
     * A locally stored value is saved back under the same key before being returned. A remote
     * value is returned without being stored. Any exception is logged and rethrown.
     */
    public String getConfig(String key) throws Exception {
        try {
            if(stateRepository.isExists(key)) {
                String value = stateRepository.getValueById(key);
                stateRepository.save(new RealmState(key, value));
                return value;
            } else {
                return searchService.getConfig(key).getValue();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw e;
        }
    }
}
