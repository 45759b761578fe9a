package com.nortazo.mango.repository.conf;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Upgrades every repository's Realm file to the schema version of RealmConfigFactory (4). Rows are
 * stored as the model objects themselves, so a field a model gained since oldVersion simply holds
 * the model's default value: each step has no data to move.
 */
public class RealmMigrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        for (long version = oldVersion; version < newVersion; version++) {
            Log.w("MANGO", "Realm migration: schema " + version + " -> " + (version + 1));
        }
    }

    /**
     * Every repository builds its own instance for the same file. Realm refuses to open one file
     * with two configurations that differ, so all instances must count as equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RealmMigrations;
    }

    @Override
    public int hashCode() {
        return RealmMigrations.class.hashCode();
    }
}
