package com.nortazo.mango.model.event;

/**
 * Pushes a change of my comments to the realtime user data status.
 */
public class OnSyncMyCommentStatusRealtimeEvent {
}
