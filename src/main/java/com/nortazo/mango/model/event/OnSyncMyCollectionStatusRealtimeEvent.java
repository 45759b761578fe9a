package com.nortazo.mango.model.event;

/**
 * Pushes a change of my collections to the realtime user data status.
 */
public class OnSyncMyCollectionStatusRealtimeEvent {
}
