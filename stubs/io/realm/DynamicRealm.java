// Stand-in for Realm's io.realm.DynamicRealm: the store handed to a RealmMigration (the stand-in store is schemaless).
package io.realm;

public class DynamicRealm {
    private final long version;

    DynamicRealm(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }
}
