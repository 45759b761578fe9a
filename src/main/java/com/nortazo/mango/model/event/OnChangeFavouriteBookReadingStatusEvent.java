package com.nortazo.mango.model.event;

/**
 * The reading status of a bookshelf book changed; the bookshelf is synced.
 */
public class OnChangeFavouriteBookReadingStatusEvent {
}
