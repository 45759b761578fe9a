/*
 * Every public call except the constructor opens a short-lived Realm through getInstance, works on
 * it and closes it with try-with-resources. getInstance tries the shared default configuration
 * first and switches to the fallback one only when that throws. The constructor opens myRealm with
 * a builder of its own, so creating a repository already opens, and if needed migrates or resets,
 * the Realm file named acknowledge_purchase. Writes are synchronized on the repository object, and
 * each one runs in a single Realm transaction.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.RealmAcknowledgePurchase;
import com.nortazo.mango.repository.conf.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;
import java.util.Optional;

/**
 * Stores the purchases that still have to be acknowledged with the billing service, keyed by order
 * id, in their own Realm file named by TABLE_NAME. sate holds an AcknowledgePurchaseLocalState name.
 */
@SuppressWarnings("unused")
public class AcknowledgePurchaseRepository {
    public static final String TABLE_NAME = "acknowledge_purchase";
    /**
     * Built lazily on first use and then kept for the whole process. Being static, they are shared
     * by every instance of this repository, and they are built from the application context rather
     * than from the context passed to the constructor.
     */
    private static RealmConfiguration cachedDefaultConfig;
    private static RealmConfiguration cachedFallbackConfig;
    private Context context;
    private Realm myRealm;

    public AcknowledgePurchaseRepository(Context context) {
        this.context = context;

        // Opens at schema version 4 with RealmMigrations. If that throws, the retry uses
        // deleteRealmIfMigrationNeeded, so Realm discards the stored rows instead of failing when
        // the schema cannot be migrated.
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

    public boolean isExists(String orderId) {
        try (Realm realm = getInstance()) {
            RealmAcknowledgePurchase one = realm.where(RealmAcknowledgePurchase.class)
                    .equalTo("orderId", orderId)
                    .findFirst();
            return one != null;
        }
    }

    /**
     * Empty for an unknown id.
     */
    public Optional<RealmAcknowledgePurchase> getById(String orderId) {
        try (Realm realm = getInstance()) {
            RealmAcknowledgePurchase one = realm.where(RealmAcknowledgePurchase.class)
                    .equalTo("orderId", orderId)
                    .findFirst();
            return Optional.ofNullable(one);
        }
    }

    /**
     * copyToRealmOrUpdate overwrites a row with the same primary key and inserts the item
     * otherwise, so saving the same key twice leaves one row.
     */
    public synchronized void save(final RealmAcknowledgePurchase item){
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(item);
                }
            });
        }
    }

    /**
     * Sets the stored state of the order; an unknown order id does nothing.
     */
    public synchronized void updateState(final String orderId, final String state) {
        try (Realm realm = getInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmAcknowledgePurchase one = realm.where(RealmAcknowledgePurchase.class)
                            .equalTo("orderId", orderId)
                            .findFirst();
                    if (one != null) one.setSate(state);
                }
            });
        }
    }

    public Page<RealmAcknowledgePurchase> getAll(int pageIndex, int pageSize) {
        // Rows come newest first by time. Example: 25 rows, pageSize 10 and pageIndex 2 give start
        // 20 and endIndex min(25, 30) = 25, so the page holds rows 20 to 24. The count put in the
        // Page is the total of all rows, not the size of the page.
        try (Realm realm = getInstance()) {
            RealmResults<RealmAcknowledgePurchase> results = realm.where(RealmAcknowledgePurchase.class)
                    .findAllSorted("time", Sort.DESCENDING);
            long count = realm.where(RealmAcknowledgePurchase.class).count();
            int endIndex = (int) Math.min(count, (pageIndex * pageSize + pageSize));
            List<RealmAcknowledgePurchase> rows = results.subList(pageIndex * pageSize, endIndex);
            return new Page<>(rows, pageIndex, pageSize, count);
        }
    }
}
