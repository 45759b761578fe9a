package com.nortazo.mango.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps lists of rows (books, categories, comments, keywords...) as JSON in the state store, one
 * entry per key. The entry's time is set when it is saved, so the max-age checks count from then.
 */
public class BookCacheService {

    private static final BookCacheService INSTANCE = new BookCacheService();

    public static BookCacheService getInstance() {
        return INSTANCE;
    }

    /**
     * The cached rows of any age, or null when nothing is stored under the key or it cannot be
     * read.
     */
    public <T> Page<T> loadCacheData(Context context, String key, TypeToken<List<T>> typeToken) {
        try {
            StateRepository stateRepository = repository(context);
            if (stateRepository.isExists(key)) {
                return toPage(stateRepository.getValueById(key), typeToken);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * The cached rows when they were saved less than maxAge milliseconds ago, else null. An empty
     * list that is still fresh is returned as an empty page, not as null.
     */
    public <T> Page<T> loadCacheData(Context context, String key, long maxAge, TypeToken<List<T>> typeToken) {
        try {
            StateRepository stateRepository = repository(context);
            if (stateRepository.isExistsWithExpiration(key, maxAge)) {
                return toPage(stateRepository.getValueById(key), typeToken);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Replaces the entry under key and restarts its age. A null list is stored as an empty one.
     */
    public void saveCacheData(Context context, String key, List<?> rows) {
        try {
            StateRepository stateRepository = repository(context);
            stateRepository.save(new RealmState(key, JsonUtils.objectToJson(rows != null ? rows : new ArrayList<>())));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Removes every entry whose key starts with key, so a list cached per page or per filter is
     * cleared as a whole.
     */
    public void clearCacheData(Context context, String key) {
        try {
            StateRepository stateRepository = repository(context);
            stateRepository.deleteBeginsWith(key);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Some callers pass MainActivity's static instance, which is null before the main screen
     * exists; the application context serves then.
     */
    private StateRepository repository(Context context) {
        return new StateRepository(context != null ? context.getApplicationContext() : MyApplication.getAppContext().getApplicationContext());
    }

    private <T> Page<T> toPage(String json, TypeToken<List<T>> typeToken) {
        List<T> rows = JsonUtils.jsonToObject(json, typeToken);
        if (rows == null) {
            return null;
        }
        // The rows are one whole page: page 0, and its size and total are the row count.
        return new Page<>(rows, 0, rows.size(), rows.size());
    }
}
