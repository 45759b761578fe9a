/*
 * Carries the changed user collection as a single reference, set in the constructor and returned
 * unchanged by the getter.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserCollection;

/**
 * A user collection was changed.
 */
public class OnUpdateCollectionEvent {

    private UserCollection collection;

    public OnUpdateCollectionEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}
