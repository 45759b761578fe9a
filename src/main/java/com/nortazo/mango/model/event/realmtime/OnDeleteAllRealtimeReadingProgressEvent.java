package com.nortazo.mango.model.event.realmtime;

/**
 * Deletes all reading progress of the signed-in user from the realtime database.
 */
public class OnDeleteAllRealtimeReadingProgressEvent {
}
