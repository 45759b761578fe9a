package com.nortazo.mango.model.event;

/**
 * Asks the book snap screen to load the next page.
 */
public class OnLoadMoreEvent {
}
