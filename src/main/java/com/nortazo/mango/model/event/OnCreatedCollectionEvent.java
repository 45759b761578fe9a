/*
 * Passes the created UserCollection object itself rather than an id, so subscribers get the whole
 * collection at once.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserCollection;

/**
 * A user collection was created.
 */
public class OnCreatedCollectionEvent {

    private UserCollection collection;

    public OnCreatedCollectionEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}
