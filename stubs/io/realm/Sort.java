// Stand-in for Realm's io.realm.Sort: sort order of RealmQuery.findAllSorted.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
