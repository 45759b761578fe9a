/*
 * Keeps reading-book records in a Realm file named by TABLE_NAME, with existence checks, a
 * single-record lookup, upserts, deletes by id, newest-first paging, and removal of books from a
 * timestamp onward. Most methods open a Realm through getInstance and close it through
 * try-with-resources. getInstance tries the migrating configuration and falls back to one that
 * deletes the file when migration is required. Unlike the other operations, getOne reads through
 * myRealm, the instance the constructor opens and keeps. Configurations are static and built on
 * first use, and writes are synchronized on the repository instance.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmReadingBook;
import com.nortazo.mango.repository.conf.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ReadingBookRepository {
    public static final String TABLE_NAME = "reading_book";
    /**
     * Created on first access and shared by all instances; built from the application context.
     */
    private static RealmConfiguration cachedDefaultConfig;
    private static RealmConfiguration cachedFallbackConfig;
    private Context context;
    private Realm myRealm;

    public ReadingBookRepository(Context context) {
        this.context = context;

        try {
            // Opening here runs a pending migration during construction; on any exception the file
            // is reopened with deleteRealmIfMigrationNeeded, which can discard saved books.
            myRealm = Realm.getInstance(new RealmConfiguration.Builder(context)
                    .name(TABLE_NAME)
                    .schemaVersion(4)
                    .migration(new RealmMigrations())
                    .build()
            );
        } catch (Exception e){
            // Whichever open succeeds, the instance stays in myRealm without being closed, and
            // getOne depends on it.
            myRealm = Realm.getInstance(new RealmConfiguration.Builder(context)
                    .name(TABLE_NAME)
                    .schemaVersion(4)
                    .deleteRealmIfMigrationNeeded()
                    .build()
            );
        }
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
     * The returned instance must be closed by the caller; the fallback is tried after any
     * exception, and a failure there propagates.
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
     * Matches the id field and returns false when no book has that id.
     */
    public boolean isExists(String id) {
        try (Realm realm = getInstance()) {
            RealmReadingBook one = realm.where(RealmReadingBook.class)
                .equalTo("id", id)
                .findFirst();
            return one != null;
        }
    }

    /**
     * Returns the managed object from findFirst, or null, without copying it, so it is bound to
     * myRealm and the thread that opened it, and reflects later changes to the record.
     */
    public RealmReadingBook getOne(String id) {
        return myRealm.where(RealmReadingBook.class)
                .equalTo("id", id)
                .findFirst();
    }

    /**
     * One transaction finds and removes the book; an unknown id does nothing.
     */
    public synchronized void delete(final String id){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmReadingBook one = realm.where(RealmReadingBook.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (one != null) one.removeFromRealm();
                }
            });
        }
    }

    /**
     * Upsert by primary key: a stored book with the same key is overwritten.
     */
    public synchronized void save(final RealmReadingBook realmReadingBook){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(realmReadingBook);
                }
            });
        }
    }

    /**
     * Pages count from zero, with the most recent time first.
     */
    public Page<RealmReadingBook> getAll(int pageIndex, int pageSize) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmReadingBook> realmExhentais = realm.where(RealmReadingBook.class)
                    .findAllSorted("time", Sort.DESCENDING);
            long count = realm.where(RealmReadingBook.class).count();
            // The end is capped at count: 30 books with pageSize 20 give indexes 20 to 30 for
            // pageIndex 1. A pageIndex whose start exceeds count makes subList throw.
            int endIndex = (int) Math.min(count, (pageIndex * pageSize + pageSize));
            // Copying out of Realm lets the page be used after the instance is closed below.
            List<RealmReadingBook> realmExhentaiList = realm.copyFromRealm(realmExhentais.subList(pageIndex * pageSize, endIndex));
            return new Page<>(realmExhentaiList, pageIndex, pageSize, count);
        }
    }

    /**
     * The bound is a lower one and inclusive: books with time greater than or equal to the
     * argument are deleted.
     */
    public synchronized void deleteFromTime(long time) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmReadingBook> all = realm.where(RealmReadingBook.class)
                    .greaterThanOrEqualTo("time", time)
                    .findAll();
            // Ids are collected first so deletions do not run while the live results are being
            // iterated.
            List<String> toDeleteKeys = new ArrayList<>();
            for (RealmReadingBook realmExhentai : all) {
                toDeleteKeys.add(realmExhentai.getId());
            }
            // Each id is deleted in its own realm and transaction; delete shares this instance's
            // monitor, so the nested call proceeds.
            for (String key : toDeleteKeys) {
                delete(key); //delete
            }
        }
    }
}
