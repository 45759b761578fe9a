package com.nortazo.mango.model.event;

/**
 * Reloads the suggested books on the home screen.
 */
public class OnFetchSuggestionBookEvent {
}
