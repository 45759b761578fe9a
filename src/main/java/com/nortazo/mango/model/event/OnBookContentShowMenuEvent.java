package com.nortazo.mango.model.event;

/**
 * Asks the book/author detail screen to show its copy/translate menu for the description.
 */
public class OnBookContentShowMenuEvent {
}
