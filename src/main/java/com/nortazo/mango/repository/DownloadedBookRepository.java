/*
 * Each method that looks up or writes by id opens its own Realm through getInstance and closes it
 * before returning. getInstance uses the shared default configuration, and the fallback only when
 * that throws. getOne works differently: it queries myRealm, the instance the constructor keeps
 * open, so its result stays a live managed object bound to that instance and to its thread. Writes
 * are synchronized on the repository and each runs in one transaction. Every update finds the row
 * by id and leaves the store unchanged when no row matches.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.RealmDownloadedBook;
import com.nortazo.mango.repository.conf.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Optional;

/**
 * Stores the books downloaded for offline reading (the Book as JSON with its local file paths, and
 * the bytes on disk) in their own Realm file named by TABLE_NAME.
 */
@SuppressWarnings("unused")
public class DownloadedBookRepository {
    public static final String TABLE_NAME = "downloaded_book";
    /**
     * Lazily built once and shared by all instances as static fields. They use the application
     * context rather than the constructor's context.
     */
    private static RealmConfiguration cachedDefaultConfig;
    private static RealmConfiguration cachedFallbackConfig;
    private Context context;
    private Realm myRealm;

    public DownloadedBookRepository(Context context) {
        this.context = context;

        // Tries schema version 4 with RealmMigrations first. If opening throws, the retry with
        // deleteRealmIfMigrationNeeded lets Realm wipe this file's rows instead of failing, so
        // downloaded-book records can be lost on a schema mismatch.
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

    private Realm getInstance() {
        try {
            return Realm.getInstance(getDefaultConfig());
        } catch (Exception ex) {
            // fall back to a config that drops the realm when migration fails
        }

        return Realm.getInstance(getFallbackConfig());
    }

    public boolean isExists(String id) {
        try (Realm realm = getInstance()) {
            RealmDownloadedBook one = realm.where(RealmDownloadedBook.class)
                    .equalTo("id", id)
                    .findFirst();
            return one != null;
        }
    }

    /**
     * Returns null when the id is unknown. Unlike getById, the row is not copied out, so it
     * reflects later writes and can only be used while myRealm is open and on that instance's
     * thread.
     */
    public RealmDownloadedBook getOne(String id) {
        return myRealm.where(RealmDownloadedBook.class)
                .equalTo("id", id)
                .findFirst();
    }

    /**
     * Empty for an unknown id.
     */
    public Optional<RealmDownloadedBook> getById(String id) {
        try (Realm realm = getInstance()) {
            RealmDownloadedBook one = realm.where(RealmDownloadedBook.class)
                    .equalTo("id", id)
                    .findFirst();
            // copyFromRealm detaches the row. That is needed because the try-with-resources closes
            // this Realm before the caller reads the result.
            return Optional.ofNullable(one == null ? null : realm.copyFromRealm(one));
        }
    }

    public synchronized void delete(final String id){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmDownloadedBook one = realm.where(RealmDownloadedBook.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (one != null) one.removeFromRealm();
                }
            });
        }
    }

    public synchronized void save(final RealmDownloadedBook item){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // A row with the same primary key is overwritten, so saving a book again
                    // replaces its whole stored row in one step.
                    realm.copyToRealmOrUpdate(item);
                }
            });
        }
    }

    /**
     * Replaces the stored Book JSON; an unknown id does nothing.
     */
    public synchronized void updateBookData(final String id, final String bookData) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Only the Book JSON changes; totalSize and the other fields keep their stored
                    // values.
                    RealmDownloadedBook one = realm.where(RealmDownloadedBook.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (one != null) one.setBookData(bookData);
                }
            });
        }
    }

    /**
     * Replaces the stored size in bytes; an unknown id does nothing.
     */
    public synchronized void updateTotalSize(final String id, final long totalSize) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The caller passes the absolute total, not a delta. For example, if a
                    // 1,500-byte file is added to a book stored at 10,000 bytes, the caller must
                    // pass 11,500.
                    RealmDownloadedBook one = realm.where(RealmDownloadedBook.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (one != null) one.setTotalSize(totalSize);
                }
            });
        }
    }
}
