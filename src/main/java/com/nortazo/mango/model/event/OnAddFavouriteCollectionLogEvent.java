package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserCollection;

/**
 * Writes an activity log for the owner of a liked collection.
 */
public class OnAddFavouriteCollectionLogEvent {

    private UserCollection collection;

    public OnAddFavouriteCollectionLogEvent(UserCollection collection) {
        this.collection = collection;
    }

    public UserCollection getCollection() {
        return collection;
    }
}
