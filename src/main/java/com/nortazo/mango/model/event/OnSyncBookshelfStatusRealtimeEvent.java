package com.nortazo.mango.model.event;

/**
 * Pushes a bookshelf change to the realtime user data status.
 */
public class OnSyncBookshelfStatusRealtimeEvent {
}
