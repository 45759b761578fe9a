package com.nortazo.mango.model.event;

/**
 * The bookshelf was changed on another device.
 */
public class OnUpdateBookShelfStatusEvent {
}
