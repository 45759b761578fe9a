package com.nortazo.mango.model.event;

/**
 * A user collection was deleted; the collection cache is dropped and synced.
 */
public class OnDeletedCollectionEvent {
}
