package com.nortazo.mango.model.event;

/**
 * Clears every cached community list (comments, reviews, quotes).
 */
public class OnCleanAllCommunityEvent {
}
