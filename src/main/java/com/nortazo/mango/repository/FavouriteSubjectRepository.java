/*
 * Keeps favourite-subject records in a Realm file of their own, named by TABLE_NAME, with
 * existence checks, upserts, deletes by id, newest-first paging and removal of entries at or
 * before a given time. Each public method gets a short-lived Realm from getInstance and closes it
 * through try-with-resources. getInstance prefers the migrating configuration and switches to one
 * that deletes the file when the migration cannot run. The two configurations sit in static fields
 * created on first use, mutating methods are synchronized, and the time-based delete funnels
 * through delete one id at a time.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmFavouriteSubject;
import com.nortazo.mango.repository.conf.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class FavouriteSubjectRepository {
    public static final String TABLE_NAME = "favourite_subject";
    /**
     * Created lazily and shared by all instances; built from the application context returned by
     * MyApplication, not from the context passed to the constructor.
     */
    private static RealmConfiguration cachedDefaultConfig;
    private static RealmConfiguration cachedFallbackConfig;
    private Context context;
    private Realm myRealm;

    public FavouriteSubjectRepository(Context context) {
        this.context = context;

        // Forces a first open so a migration happens during construction; on any exception the
        // file is reopened with deleteRealmIfMigrationNeeded, which can wipe stored subjects.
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
        // Closed at once, because every operation below opens its own instance.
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
     * The caller owns and must close the returned instance. Whatever the first attempt throws, the
     * fallback is tried, and its own exception is not caught.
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
     * Compares against the id field and reports false when nothing matches.
     */
    public boolean isExists(String id) {
        try (Realm realm = getInstance()) {
            RealmFavouriteSubject one = realm.where(RealmFavouriteSubject.class)
                    .equalTo("id", id)
                    .findFirst();
            return one != null;
        }
    }

    /**
     * Runs inside one write transaction; a missing id is simply ignored.
     */
    public synchronized void delete(final String id){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmFavouriteSubject one = realm.where(RealmFavouriteSubject.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (one != null) one.removeFromRealm();
                }
            });
        }
    }

    /**
     * Upserts by primary key via copyToRealmOrUpdate, so an existing record with the same key is
     * replaced rather than duplicated.
     */
    public synchronized void save(final RealmFavouriteSubject realmFavouriteSubject){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(realmFavouriteSubject);
                }
            });
        }
    }

    /**
     * pageIndex starts at 0 and the newest records come first.
     */
    public Page<RealmFavouriteSubject> getAll(int pageIndex, int pageSize) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmFavouriteSubject> realmExhentais = realm.where(RealmFavouriteSubject.class)
                    .findAllSorted("time", Sort.DESCENDING);
            long count = realm.where(RealmFavouriteSubject.class).count();
            // For count 7 and pageSize 5: pageIndex 0 covers 0 to 5, pageIndex 1 covers 5 to
            // min(7, 10) = 7. A pageIndex whose start is past count makes subList throw, because
            // only the end is clamped.
            int endIndex = (int) Math.min(count, (pageIndex * pageSize + pageSize));
            // The slice is copied out of Realm so it outlives the instance closed at the end of
            // this block.
            List<RealmFavouriteSubject> realmExhentaiList = realm.copyFromRealm(realmExhentais.subList(pageIndex * pageSize, endIndex));
            return new Page<>(realmExhentaiList, pageIndex, pageSize, count);
        }
    }

    /**
     * Removes every record with time less than or equal to the argument.
     */
    public synchronized void deleteBeforeTime(long time) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmFavouriteSubject> all = realm.where(RealmFavouriteSubject.class)
                    .lessThanOrEqualTo("time", time)
                    .findAll();
            // Collecting ids before deleting keeps removals from running during iteration of the
            // live results.
            List<String> toDeleteKeys = new ArrayList<>();
            for (RealmFavouriteSubject realmExhentai : all) {
                toDeleteKeys.add(realmExhentai.getId());
            }
            // Each id costs a separate realm and transaction; delete is synchronized on the same
            // instance, so this re-entrant call does not block.
            for (String key : toDeleteKeys) {
                delete(key); //delete
            }
        }
    }
}
