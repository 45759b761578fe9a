/*
 * Keeps keyword records, identified by a key field rather than an id, in a Realm file named by
 * TABLE_NAME. It supports existence checks, upserts and deletes by key, newest-first paging, and
 * purging of entries at or before a timestamp. Public methods borrow a Realm from getInstance and
 * close it when done. getInstance tries the migrating configuration and falls back to the one that
 * deletes the file on a needed migration. Configurations are static and lazily created, writes are
 * synchronized, and the purge calls delete once per key.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmKeyword;
import com.nortazo.mango.repository.conf.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class KeywordRepository {
    public static final String TABLE_NAME = "keyword";
    /**
     * Lazily created and shared across instances, using the application context.
     */
    private static RealmConfiguration cachedDefaultConfig;
    private static RealmConfiguration cachedFallbackConfig;
    private Context context;
    private Realm myRealm;

    public KeywordRepository(Context context) {
        this.context = context;

        // Opening the file here triggers the migration at construction time; if it throws, the
        // file is reopened with deleteRealmIfMigrationNeeded and saved keywords may be lost.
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
        // Not kept open; every method opens its own instance.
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
     * Returns an instance the caller must close; any failure with the default configuration leads
     * to one fallback attempt, whose exception propagates.
     */
    private Realm getInstance() {
        try {
            return Realm.getInstance(getDefaultConfig());
        } catch (Exception ex) {
            // fall back to a config that drops the realm when migration fails
        }

        return Realm.getInstance(getFallbackConfig());
    }

    /**
     * Looks up by the key field; false when no record matches.
     */
    public boolean isExists(String key) {
        try (Realm realm = getInstance()) {
            RealmKeyword one = realm.where(RealmKeyword.class)
                    .equalTo("key", key)
                    .findFirst();
            return one != null;
        }
    }

    /**
     * Lookup and removal happen in a single transaction; an absent key is a no-op.
     */
    public synchronized void delete(final String key){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmKeyword one = realm.where(RealmKeyword.class)
                            .equalTo("key", key)
                            .findFirst();
                    if (one != null) one.removeFromRealm();
                }
            });
        }
    }

    /**
     * copyToRealmOrUpdate replaces any stored record sharing the primary key, so saving the same
     * keyword again keeps one entry.
     */
    public synchronized void save(final RealmKeyword realmKeyword){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(realmKeyword);
                }
            });
        }
    }

    /**
     * Zero-based pages, newest time first.
     */
    public Page<RealmKeyword> getAll(int pageIndex, int pageSize) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmKeyword> realmExhentais = realm.where(RealmKeyword.class)
                    .findAllSorted("time", Sort.DESCENDING);
            long count = realm.where(RealmKeyword.class).count();
            // Only the end index is clamped. With 12 keywords and pageSize 10, pageIndex 1 yields
            // indexes 10 to 12, while pageIndex 2 starts at 20, past the end of 12, and subList
            // throws.
            int endIndex = (int) Math.min(count, (pageIndex * pageSize + pageSize));
            // Detached copies are returned so callers can read them after the realm closes.
            List<RealmKeyword> realmExhentaiList = realm.copyFromRealm(realmExhentais.subList(pageIndex * pageSize, endIndex));
            return new Page<>(realmExhentaiList, pageIndex, pageSize, count);
        }
    }

    /**
     * Inclusive bound: keywords whose time equals the argument go too.
     */
    public synchronized void deleteBeforeTime(long time) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmKeyword> all = realm.where(RealmKeyword.class)
                    .lessThanOrEqualTo("time", time)
                    .findAll();
            // Keys are gathered before any removal so the results are not altered while they are
            // iterated.
            List<String> toDeleteKeys = new ArrayList<>();
            for (RealmKeyword realmExhentai : all) {
                toDeleteKeys.add(realmExhentai.getKey());
            }
            // One delete call per key, each with its own realm and transaction; re-entering the
            // synchronized delete from here is allowed.
            for (String key : toDeleteKeys) {
                delete(key); //delete
            }
        }
    }
}
