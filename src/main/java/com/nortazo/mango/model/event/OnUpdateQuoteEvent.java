package com.nortazo.mango.model.event;

/**
 * A quote was updated.
 */
public class OnUpdateQuoteEvent {
}
