// Stand-in for Realm's io.realm.RealmObject: base class of the stored models (see Realm.java).
package io.realm;

public abstract class RealmObject {

    // the store holding this row; set on the objects queries hand out, null on an unsaved object
    transient Realm.Store store;

    public RealmObject() {
    }

    /** Deletes this row (an object got from a query) from its store. */
    public void removeFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not managed by a Realm or was already removed");
        }
        store.remove(this);
        store = null;
    }
}
