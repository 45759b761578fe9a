/*
 * Lookups and writes by id open a fresh Realm through getInstance and close it on return;
 * getInstance uses the shared default configuration, or the fallback when that throws. getOne
 * instead reads from myRealm, which stays open from the constructor on. Rows and lists handed back
 * by getCurrentByBookId and getAll are copied out with copyFromRealm, so they outlive the closed
 * Realm. The bulk deletes first select rows, then pass them to deleteAll, which deletes each id
 * through delete. All writes are synchronized on the same repository object, so a bulk delete runs
 * to its end before another write on that object starts.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.download.DownloadStatus;
import com.nortazo.mango.model.download.RealmDownloadingFile;
import com.nortazo.mango.repository.conf.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the download queue (one row per file, id = the file id, status = a DownloadStatus name,
 * sizes in bytes) in its own Realm file named by TABLE_NAME.
 */
@SuppressWarnings("unused")
public class DownloadingFileRepository {
    public static final String TABLE_NAME = "downloading_file";
    /**
     * Static and built lazily on first use, so every instance shares one pair of configurations
     * built from the application context.
     */
    private static RealmConfiguration cachedDefaultConfig;
    private static RealmConfiguration cachedFallbackConfig;
    private Context context;
    private Realm myRealm;

    public DownloadingFileRepository(Context context) {
        this.context = context;

        // Tries schema version 4 with RealmMigrations. If opening throws, the second configuration
        // lets Realm delete this file's queue rows when the schema needs migrating.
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
            RealmDownloadingFile one = realm.where(RealmDownloadingFile.class)
                    .equalTo("id", id)
                    .findFirst();
            return one != null;
        }
    }

    public RealmDownloadingFile getOne(String id) {
        // Returns null for an unknown id. The row is live and managed by myRealm, so it changes
        // with later writes and is only usable while that instance is open, on its thread.
        return myRealm.where(RealmDownloadingFile.class)
                .equalTo("id", id)
                .findFirst();
    }

    /**
     * The newest row of the book, whatever its status, or null when the book has none.
     */
    public RealmDownloadingFile getCurrentByBookId(String bookId) {
        try (Realm realm = getInstance()) {
            // Sorted by time descending, so index 0 is the most recently queued row. With rows at
            // times 100 and 200, the one at 200 is returned.
            RealmResults<RealmDownloadingFile> results = realm.where(RealmDownloadingFile.class)
                    .equalTo("bookId", bookId)
                    .findAllSorted("time", Sort.DESCENDING);
            return results.isEmpty() ? null : realm.copyFromRealm(results.get(0));
        }
    }

    /**
     * synchronized is reentrant, so the bulk deletes can call this while they already hold the
     * lock. An unknown id does nothing.
     */
    public synchronized void delete(final String id){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmDownloadingFile one = realm.where(RealmDownloadingFile.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (one != null) one.removeFromRealm();
                }
            });
        }
    }

    public synchronized void save(final RealmDownloadingFile item){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Overwrites a row with the same primary key, so queuing a file again resets
                    // its stored status and sizes to those of the new item.
                    realm.copyToRealmOrUpdate(item);
                }
            });
        }
    }

    /**
     * Sets the status (a DownloadStatus name) and the note; an unknown id does nothing.
     */
    public synchronized void updateStatus(final String id, final String status, final String note) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmDownloadingFile one = realm.where(RealmDownloadingFile.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (one != null) {
                        one.setStatus(status);
                        one.setNote(note);
                    }
                }
            });
        }
    }

    /**
     * Sets the downloaded bytes; an unknown id does nothing.
     */
    public synchronized void updateDownloadSize(final String id, final long downloadSize) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmDownloadingFile one = realm.where(RealmDownloadingFile.class)
                            .equalTo("id", id)
                            .findFirst();
                    if (one != null) one.setDownloadSize(downloadSize);
                }
            });
        }
    }

    public Page<RealmDownloadingFile> getAll(int pageIndex, int pageSize) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmDownloadingFile> results = realm.where(RealmDownloadingFile.class)
                    .findAllSorted("time", Sort.DESCENDING);
            // This is the total of all rows, returned in the Page alongside the slice. Example:
            // count 7, pageSize 5 and pageIndex 1 give start 5 and endIndex min(7, 10) = 7, so the
            // page holds rows 5 and 6.
            long count = realm.where(RealmDownloadingFile.class).count();
            int endIndex = (int) Math.min(count, (pageIndex * pageSize + pageSize));
            // The rows are copied before the Realm closes at the end of the try block.
            List<RealmDownloadingFile> rows = realm.copyFromRealm(results.subList(pageIndex * pageSize, endIndex));
            return new Page<>(rows, pageIndex, pageSize, count);
        }
    }

    /**
     * Deletes every row of the book, whatever its status.
     */
    public synchronized void deleteByBookId(String bookId) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmDownloadingFile> all = realm.where(RealmDownloadingFile.class)
                    .equalTo("bookId", bookId)
                    .findAll();
            // deleteAll runs while this Realm is still open, because the row objects it reads ids
            // from belong to it.
            deleteAll(all);
        }
    }

    /**
     * Inclusive: rows whose time equals the given time are deleted too, whatever their status.
     */
    public synchronized void deleteBeforeTime(long time) {
        try (Realm realm = getInstance()) {
            RealmResults<RealmDownloadingFile> all = realm.where(RealmDownloadingFile.class)
                    .lessThanOrEqualTo("time", time)
                    .findAll();
            deleteAll(all);
        }
    }

    /**
     * Clears the finished history: rows queued at or after the given time whose status is
     * downloaded, failed or cancelled. Pending and downloading rows stay.
     */
    public synchronized void deleteDownloadedFromTime(long time) {
        try (Realm realm = getInstance()) {
            // Only the time bound goes into the query. The status test runs in Java below,
            // comparing against DownloadStatus names because status is stored as a string.
            RealmResults<RealmDownloadingFile> all = realm.where(RealmDownloadingFile.class)
                    .greaterThanOrEqualTo("time", time)
                    .findAll();
            // Rows whose status matches none of the three names are left in place, just like
            // pending and downloading ones.
            List<RealmDownloadingFile> finished = new ArrayList<>();
            for (RealmDownloadingFile item : all) {
                if (DownloadStatus.downloaded.name().equals(item.getStatus())
                        || DownloadStatus.failed.name().equals(item.getStatus())
                        || DownloadStatus.cancelled.name().equals(item.getStatus())) {
                    finished.add(item);
                }
            }
            deleteAll(finished);
        }
    }

    private void deleteAll(List<RealmDownloadingFile> rows) {
        // Ids are read from every row before any delete runs, so the loop never touches a row
        // object after its row is gone.
        List<String> toDeleteKeys = new ArrayList<>();
        for (RealmDownloadingFile item : rows) {
            toDeleteKeys.add(item.getId());
        }
        for (String key : toDeleteKeys) {
            // Each id gets its own Realm and its own transaction. If a failure happens partway,
            // the earlier rows stay deleted and the later ones stay stored.
            delete(key);
        }
    }
}
