package com.nortazo.mango.model.event;

/**
 * A list was scrolled; the screen shows or hides its move-to-top button.
 */
public class OnScrollAtEndEvent {
}
