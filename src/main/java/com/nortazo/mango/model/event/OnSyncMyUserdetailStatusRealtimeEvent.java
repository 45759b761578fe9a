package com.nortazo.mango.model.event;

/**
 * Pushes a change of my user detail to the realtime user data status.
 */
public class OnSyncMyUserdetailStatusRealtimeEvent {
}
