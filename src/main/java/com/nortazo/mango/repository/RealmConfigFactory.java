/*
 * Builds the two Realm configurations the repositories use for a named file, both at schema
 * version 4. The default one applies RealmMigrations; the fallback one instead deletes the file
 * whenever a migration would be needed.
 */
package com.nortazo.mango.repository;

import android.content.Context;

import com.nortazo.mango.repository.conf.RealmMigrations;

import io.realm.RealmConfiguration;

public final class RealmConfigFactory {

    /**
     * tableName becomes the Realm file name, so each repository gets a separate file.
     */
    public static RealmConfiguration getDefaultConfig(Context context, String tableName){
        return new RealmConfiguration.Builder(context)
                .name(tableName)
                .schemaVersion(4)
                .migration(new RealmMigrations())
                .build();
    }

    /**
     * Same name and version as the default, so it opens the same file, but existing data is lost
     * whenever the stored schema needs migrating.
     */
    public static RealmConfiguration getFallbackConfig(Context context, String tableName){
        return new RealmConfiguration.Builder(context)
                .name(tableName)
                .schemaVersion(4)
                .deleteRealmIfMigrationNeeded()
                .build();
    }

}
