package com.nortazo.mango.model.event;

/**
 * Clears the cached lists of the signed-in user's own comments.
 */
public class OnCleanMyselfCommunityEvent {
}
