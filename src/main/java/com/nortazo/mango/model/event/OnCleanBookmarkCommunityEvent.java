package com.nortazo.mango.model.event;

/**
 * Clears the cached comment bookmarks.
 */
public class OnCleanBookmarkCommunityEvent {
}
