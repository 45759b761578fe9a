/*
 * Keeps key/value state records with timestamps in a Realm file named by TABLE_NAME. It supports
 * lookups by key, with or without an expiry window, and deletes by exact key or key prefix. It
 * also finds the oldest record holding a value, removes prefixed records at or before a time, and
 * lists prefixed entries as maps. Each method opens a Realm through getInstance, which tries the
 * migrating configuration and falls back to one that deletes the file on a needed migration, and
 * closes it afterwards. Configurations are static and lazily built, and mutating methods are
 * synchronized on the instance.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.conf.RealmMigrations;
import com.google.android.gms.common.util.CollectionUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class StateRepository {
    public static final String TABLE_NAME = "state";
    /**
     * Built once on first use and shared by every instance; created from the application context.
     */
    private static RealmConfiguration cachedDefaultConfig;
    private static RealmConfiguration cachedFallbackConfig;
    private Context context;
    private Realm myRealm;

    public StateRepository(Context context) {
        this.context = context;

        // The first open happens here so migration runs at construction time; on any exception the
        // file is reopened with deleteRealmIfMigrationNeeded, which may drop stored state.
        try {
            myRealm = Realm.getInstance(new RealmConfiguration.Builder(context)
                    .name(TABLE_NAME)
                    .schemaVersion(4)
                    .migration(new RealmMigrations())
                    .build()
            );
        } catch (Exception e){
            myRealm = Realm.getInstance(new RealmConfiguration.Builder(context)
                    .name(TABLE_NAME)
                    .schemaVersion(4)
                    .deleteRealmIfMigrationNeeded()
                    .build()
            );
        }
        // Only used for that first open; each method opens its own instance.
        myRealm.close();
    }

    private static RealmConfiguration getDefaultConfig() {
        if (cachedDefaultConfig == null) {
            cachedDefaultConfig = RealmConfigFactory.getDefaultConfig(MyApplication.getAppContext()
                    .getApplicationContext(), TABLE_NAME);
        }
        return cachedDefaultConfig;
    }

    private static RealmConfiguration getFallbackConfig() {
        if (cachedFallbackConfig == null) {
            cachedFallbackConfig = RealmConfigFactory.getFallbackConfig(MyApplication.getAppContext()
                    .getApplicationContext(), TABLE_NAME);
        }
        return cachedFallbackConfig;
    }

    /**
     * The caller closes the returned instance; any exception with the default configuration
     * triggers one fallback attempt, whose own failure propagates.
     */
    private Realm getInstance() {
        try {
            return Realm.getInstance(getDefaultConfig());
        } catch (Exception ex) {
            // fall back to a config that drops the realm when migration fails
        }

        return Realm.getInstance(getFallbackConfig());
    }

    public boolean isExists(String key) {
        try (Realm realm = getInstance()) {
            RealmState one = realm.where(RealmState.class)
                    .equalTo("key", key)
                    .findFirst();
            return one != null;
        }
    }

    /**
     * True only when the record exists and has not expired. With time 1000 and interval 500, now
     * 1400 gives true, and now 1500 gives false because the check is strict.
     */
    public boolean isExistsWithExpiration(String key, long interval) {
        try (Realm realm = getInstance()) {
            RealmState one = realm.where(RealmState.class)
                    .equalTo("key", key)
                    .findFirst();
            long now = System.currentTimeMillis();
            if (one != null && now < (one.getTime() + interval)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Returns null both when the key is absent and when the stored value is null, so callers
     * cannot tell the two apart.
     */
    public String getValueById(String key) {
        try (Realm realm = getInstance()) {
            RealmState one = realm.where(RealmState.class)
                    .equalTo("key", key)
                    .findFirst();
            if (one != null) return one.getValue();
        }

        return null;
    }

    /**
     * Removal by exact key inside one transaction; a missing key changes nothing.
     */
    public synchronized void delete(final String key){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmState one = realm.where(RealmState.class)
                            .equalTo("key", key)
                            .findFirst();
                    if (one != null) one.removeFromRealm();
                }
            });
        }
    }

    /**
     * Removes every record whose key starts with the given prefix, all in a single transaction.
     */
    public synchronized void deleteBeginsWith(final String key){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<RealmState> all = realm.where(RealmState.class)
                            .beginsWith("key", key)
                            .findAll();
                    if (all != null && !all.isEmpty()) {
                        // The matches are copied into an array before removal, so the loop does
                        // not walk results that shrink as records are removed.
                        RealmState[] realmStates = all.toArray(new RealmState[all.size()]);
                        for (RealmState state : realmStates) {
                            state.removeFromRealm();
                        }
                    }
                }
            });
        }
    }

    /**
     * copyToRealmOrUpdate overwrites any record with the same primary key, so saving a key again
     * replaces its value and time.
     */
    public synchronized void save(final RealmState realmState){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(realmState);
                }
            });
        }
    }

    /**
     * Finds records holding this value, excludes the one keyed READER_BOOK_ID_CACHE_ followed by
     * bookId, and returns a detached copy of the one with the smallest time, or null. A null
     * bookId makes the excluded key end in "null".
     */
    public RealmState getOldestByValue(String value, Long bookId) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmState> realmResults = realm.where(RealmState.class)
                    .equalTo("value", value)
                    .notEqualTo("key", "READER_BOOK_ID_CACHE_" + bookId)
                    .findAllSorted("time", Sort.ASCENDING);
            // CollectionUtils.isEmpty treats both null and empty results as no match.
            if (!CollectionUtils.isEmpty(realmResults)) {
                return realm.copyFromRealm(realmResults.get(0));
            }

            return null;
        }
    }

    /**
     * Deletes records whose key has the prefix and whose time is at or before the argument,
     * inclusive.
     */
    public synchronized void deleteBeforeTime(String keyStartWith, long time) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmState> all = realm.where(RealmState.class)
                    .beginsWith("key",keyStartWith)
                    .lessThanOrEqualTo("time", time)
                    .findAll();
            List<String> toDeleteKeys = new ArrayList<>();
            for (RealmState realmExhentai : all) {
                // Each key is rechecked with startsWith in Java before it is queued.
                if(realmExhentai.getKey().startsWith(keyStartWith)) {
                    toDeleteKeys.add(realmExhentai.getKey());
                }
            }
            // Keys are deleted only after collection, each in its own realm and transaction; the
            // synchronized delete is re-entered here.
            for (String key : toDeleteKeys) {
                delete(key); //delete
            }
        }
    }

    /**
     * Returns one map per matching record, newest first, each holding the entries "key" and
     * "value"; the maps are plain copies, so they stay valid after the realm closes.
     */
    public List<Map> findAllKvpByPrefix(String prefix) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmState> all = realm.where(RealmState.class)
                    .beginsWith("key", prefix)
                    .findAllSorted("time", Sort.DESCENDING);
            List<Map> kvps = new ArrayList<>();
            for (RealmState realmState : all) {
                Map<String, String> kvp = new HashMap<>();
                kvp.put("key", realmState.getKey());
                kvp.put("value", realmState.getValue());
                kvps.add(kvp);
            }

            return kvps;
        }
    }
}
