/*
 * Records and ranks search keywords in Firebase Realtime Database, split per keyword type and per
 * calendar month under keyword_<TYPE>/month_<month>/<id>. save stores time and search_count as
 * negative numbers. This lets both queries use ascending orderByChild with limitToFirst to get the
 * most searched or most recent entries first. Every method first checks the realtime-DB setting
 * from ConfigCacheService, then blocks on the database task, and logs and swallows failures
 * instead of throwing.
 */
package com.nortazo.mango.service.impl;

import android.util.Log;

import com.nortazo.mango.model.KeywordTypeEnum;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.UserKeyword;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.IFirebaseRealtimeKeywordService;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FirebaseRealtimeKeywordServiceImpl implements IFirebaseRealtimeKeywordService {

    public static final String TIME = "time";
    public static final String SEARCH_COUNT = "search_count";
    public static final String KEYWORD_PREFIX = "keyword_";

    public static final String MONTH_PREFIX = "month_";

    private String dbUrl;

    /**
     * Created by the first getInstance call, and the dbUrl passed to any later call is ignored.
     * setDbUrl can still change the URL afterwards.
     */
    private static IFirebaseRealtimeKeywordService INSTANCE;

    public static IFirebaseRealtimeKeywordService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseRealtimeKeywordServiceImpl instance = new FirebaseRealtimeKeywordServiceImpl();
            instance.setDbUrl(dbUrl);
            INSTANCE = instance;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    /**
     * Resolved on every call, so a URL changed through setDbUrl applies to the next query.
     */
    private DatabaseReference getDatabaseReference() {
        return FirebaseDatabase.getInstance(dbUrl).getReference();
    }

    @Override
    public Page<UserKeyword> searchMostStar(KeywordTypeEnum searchType, int size) {
        // Returned as it is when the feature is disabled or a call fails before setRows. In those
        // cases callers get a page with no rows set rather than an exception.
        Page<UserKeyword> response = new Page<>(0, size);
        try {
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return response;
            }
            // Only the current month's node is read, so rankings start empty again when a new
            // month begins.
            String zoneId = DateTimeUtils.currentMonth();
            DatabaseReference myRef = getDatabaseReference().child(KEYWORD_PREFIX + searchType.name()).child(MONTH_PREFIX + zoneId);
            // Counts are stored negated, so ascending order puts the biggest count first. Counts
            // 7, 3 and 12 are kept as -7, -3 and -12, and come back in the order 12, 7, 3.
            Task<DataSnapshot> tasks = myRef.orderByChild(SEARCH_COUNT).limitToFirst(size).get();
            DataSnapshot dataSnapshot = Tasks.await(tasks);
            List<UserKeyword> results = new LinkedList<>();
            if (dataSnapshot.exists()) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // Each child is converted from its raw map. A child whose value is not a map
                    // makes this cast throw, and then the whole page comes back without rows.
                    results.add(JsonUtils.mapToObject((Map<String, Object>) data.getValue(), UserKeyword.class));
                }
            }
            response.setRows(results);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Page<UserKeyword> searchNewest(KeywordTypeEnum searchType, int size) {
        Page<UserKeyword> response = new Page<>(0, size);
        try {
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return response;
            }
            String zoneId = DateTimeUtils.currentMonth();
            DatabaseReference myRef = getDatabaseReference().child(KEYWORD_PREFIX + searchType.name()).child(MONTH_PREFIX + zoneId);
            // Time holds negative milliseconds, so the most recent save sorts first with the same
            // ascending query.
            Task<DataSnapshot> tasks = myRef.orderByChild(TIME).limitToFirst(size).get();
            DataSnapshot dataSnapshot = Tasks.await(tasks);
            List<UserKeyword> results = new LinkedList<>();
            if (dataSnapshot.exists()) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    results.add(JsonUtils.mapToObject((Map<String, Object>) data.getValue(), UserKeyword.class));
                }
            }
            response.setRows(results);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public void save(String keyword, KeywordTypeEnum searchType) {
        try {
            if (!ConfigCacheService.getSettingEnableRealtimeDb()) {
                return;
            }
            String zoneId = DateTimeUtils.currentMonth();
            // Hashing the type and keyword together gives one stable node per keyword within a
            // month, so repeated saves update that node instead of adding new children.
            String keywordId = DataUtils.MD5Hash(searchType + "_" + keyword);
            UserKeyword category = new UserKeyword();
            category.setId(keywordId);
            category.setName(keyword);
            category.setType(searchType);
            // Negated so that newer times sort lower and come first in searchNewest.
            category.setTime(System.currentTimeMillis() * -1L);
            category.setSearchCount(-1L);
            DatabaseReference myRef = getDatabaseReference().child(KEYWORD_PREFIX + searchType.name()).child(MONTH_PREFIX + zoneId).child(keywordId);
            Task<DataSnapshot> ref = myRef.get();
            DataSnapshot dataSnapshot = Tasks.await(ref);
            // For an existing node only the count and time change, so name, type and id keep their
            // first written values. Each save lowers the count by one more, so three saves leave
            // -3.
            if (dataSnapshot.exists()) {
                Map<String, Object> update = new HashMap<>();
                update.put(SEARCH_COUNT, ServerValue.increment(-1L));
                update.put(TIME, System.currentTimeMillis() * -1L);
                Task<Void> task = myRef.updateChildren(update);
                Tasks.await(task);
            } else {
                Map<String, Object> values = new HashMap<>(JsonUtils.objectToMap(category));
                // The count is incremented on the server here too, so two first saves both count.
                values.put(SEARCH_COUNT, ServerValue.increment(-1L));
                Task<Void> task = myRef.updateChildren(values);
                Tasks.await(task);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
