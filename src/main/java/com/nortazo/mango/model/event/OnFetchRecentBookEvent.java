package com.nortazo.mango.model.event;

/**
 * Reloads the recently added books on the home screen.
 */
public class OnFetchRecentBookEvent {
}
