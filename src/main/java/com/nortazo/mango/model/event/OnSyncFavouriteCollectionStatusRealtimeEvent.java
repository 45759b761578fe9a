package com.nortazo.mango.model.event;

/**
 * Pushes a favourite-collection change to the realtime user data status.
 */
public class OnSyncFavouriteCollectionStatusRealtimeEvent {
}
