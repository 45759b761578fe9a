/*
 * Keeps suggested books in a Realm file of their own and pages them by suggestion time. Each
 * public method opens a Realm through getInstance and closes it with try-with-resources before
 * returning. The constructor opens and closes the file once, so the migration happens at
 * construction, or the file is deleted when that migration throws. getAll returns detached copies
 * of the rows suggested since a given time. deleteBeforeTime prunes older rows by collecting their
 * ids and passing each one to delete. Writes run in transactions and are synchronized on the
 * repository.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmSuggestionBook;
import com.nortazo.mango.repository.conf.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the ids of books suggested to the user, with the time of the suggestion, in their own
 * Realm file named by TABLE_NAME.
 */
@SuppressWarnings("unused")
public class SuggestionBookRepository {
    public static final String TABLE_NAME = "suggestion_book";
    private static RealmConfiguration cachedDefaultConfig;
    private static RealmConfiguration cachedFallbackConfig;
    private Context context;
    private Realm myRealm;

    public SuggestionBookRepository(Context context) {
        this.context = context;

        try {
            myRealm = Realm.getInstance(new RealmConfiguration.Builder(context)
                    .name(TABLE_NAME)
                    .schemaVersion(4)
                    .migration(new RealmMigrations())
                    .build()
            );
        } catch (Exception e){
            // Reached when opening with the migration throws for any reason. This configuration
            // has Realm delete the file and start empty when the schema needs migrating, so stored
            // suggestions can be lost.
            myRealm = Realm.getInstance(new RealmConfiguration.Builder(context)
                    .name(TABLE_NAME)
                    .schemaVersion(4)
                    .deleteRealmIfMigrationNeeded()
                    .build()
            );
        }
        myRealm.close();
    }

    /**
     * Built on the first call and then shared by every instance of this repository, since the
     * field is static.
     */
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
     * Each call returns a newly opened Realm that the caller must close; every public method does
     * so with try-with-resources.
     */
    private Realm getInstance() {
        try {
            return Realm.getInstance(getDefaultConfig());
        } catch (Exception ex) {
            // fall back to a config that drops the realm when migration fails
        }

        return Realm.getInstance(getFallbackConfig());
    }

    public synchronized void save(final RealmSuggestionBook item){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Inserts the suggestion, or replaces the stored row with the same primary
                    // key, so suggesting one book again keeps one row.
                    realm.copyToRealmOrUpdate(item);
                }
            });
        }
    }

    /**
     * Newest first, only rows suggested at or after fromTime; count is the number of such rows.
     * Example: pageIndex 0, pageSize 5 and 7 rows since fromTime give the 5 newest. If
     * pageIndex*pageSize exceeds count, subList throws.
     */
    public Page<RealmSuggestionBook> getAll(int pageIndex, int pageSize, long fromTime) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmSuggestionBook> results = realm.where(RealmSuggestionBook.class)
                    .greaterThanOrEqualTo("time", fromTime)
                    .findAllSorted("time", Sort.DESCENDING);
            // Taken from the filtered results, so count and the page both cover only rows at or
            // after fromTime, not the whole table.
            long count = results.size();
            int endIndex = (int) Math.min(count, (pageIndex * pageSize + pageSize));
            // copyFromRealm detaches the rows from the Realm, which closes when the method
            // returns.
            List<RealmSuggestionBook> rows = realm.copyFromRealm(results.subList(pageIndex * pageSize, endIndex));
            return new Page<>(rows, pageIndex, pageSize, count);
        }
    }

    public synchronized void delete(final String id){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmSuggestionBook one = realm.where(RealmSuggestionBook.class)
                            .equalTo("id", id)
                            .findFirst();
                    // An id that is not stored is ignored.
                    if (one != null) one.removeFromRealm();
                }
            });
        }
    }

    /**
     * Removes every row whose time is at or before time. For example, time 1000 removes rows at
     * 900 and 1000 and keeps one at 1100.
     */
    public synchronized void deleteBeforeTime(long time) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmSuggestionBook> all = realm.where(RealmSuggestionBook.class)
                    .lessThanOrEqualTo("time", time)
                    .findAll();
            // The ids are copied into a plain list before anything is deleted, so no deletion runs
            // while the query results are being iterated.
            List<String> toDeleteKeys = new ArrayList<>();
            for (RealmSuggestionBook item : all) {
                toDeleteKeys.add(item.getId());
            }
            for (String key : toDeleteKeys) {
                // delete is synchronized on this same object, which this thread already holds, so
                // the call re-enters. Each id costs its own Realm and transaction.
                delete(key);
            }
        }
    }
}
