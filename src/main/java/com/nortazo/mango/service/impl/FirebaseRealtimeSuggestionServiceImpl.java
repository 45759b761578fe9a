/*
 * Returns keyword suggestions whose text begins with a given keyword, read from a Firebase
 * Realtime Database node named after the keyword type. One shared instance holds the URL, which is
 * resolved on each search. The search returns an empty list when the realtime-DB flag is off.
 */
package com.nortazo.mango.service.impl;

import android.util.Log;

import com.nortazo.mango.model.KeywordSuggestion;
import com.nortazo.mango.model.KeywordTypeEnum;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.IFirebaseRealtimeSuggestionService;
import com.nortazo.mango.utils.JsonUtils;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FirebaseRealtimeSuggestionServiceImpl implements IFirebaseRealtimeSuggestionService {

    /**
     * Created on the first getInstance call; later calls reuse it and ignore their URL argument.
     */
    private static IFirebaseRealtimeSuggestionService INSTANCE;
    private String dbUrl;

    public static final String TEXT = "text";

    public static IFirebaseRealtimeSuggestionService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseRealtimeSuggestionServiceImpl service = new FirebaseRealtimeSuggestionServiceImpl();
            service.setDbUrl(dbUrl);
            INSTANCE = service;
        }

        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    private DatabaseReference getDatabaseReference() {
        FirebaseDatabase database = FirebaseDatabase.getInstance(dbUrl);

        return database.getReference();
    }

    @Override
    public List<KeywordSuggestion> search(String keyword, KeywordTypeEnum keywordTypeEnum, int limit) {
        List<KeywordSuggestion> keywordSuggestionList = new LinkedList<>();

        try {
            // firebase realtime service not enable
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return keywordSuggestionList;
            }

            DataSnapshot dataSnapshot = Tasks.await(getDatabaseReference()
                    .child(keywordTypeEnum.name())
                    .orderByChild(TEXT)
                    .startAt(keyword).endAt(keyword + "\uf8ff").limitToFirst(limit)
                    .get());

            // On an error partway through, the list returned holds whatever suggestions were added
            // before the failure.
            if (dataSnapshot.exists()) {
                for (DataSnapshot keywordSuggestionData : dataSnapshot.getChildren()) {
                    Map<String, Object> keyedAuthor = (Map) keywordSuggestionData.getValue();

                    KeywordSuggestion keywordSuggestion = JsonUtils.mapToObject(keyedAuthor, KeywordSuggestion.class);
                    keywordSuggestionList.add(keywordSuggestion);
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }

        return keywordSuggestionList;
    }
}
