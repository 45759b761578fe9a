package com.nortazo.mango.model.event;

/**
 * Pushes a comment-bookmark change to the realtime user data status.
 */
public class OnSyncMyCommentBookmarkStatusRealtimeEvent {
}
