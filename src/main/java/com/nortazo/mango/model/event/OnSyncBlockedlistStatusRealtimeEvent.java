package com.nortazo.mango.model.event;

/**
 * Pushes a blocked-list change to the realtime user data status.
 */
public class OnSyncBlockedlistStatusRealtimeEvent {
}
