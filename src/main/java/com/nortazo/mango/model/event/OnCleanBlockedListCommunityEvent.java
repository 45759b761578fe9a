package com.nortazo.mango.model.event;

/**
 * Clears the cached blocked-user list.
 */
public class OnCleanBlockedListCommunityEvent {
}
