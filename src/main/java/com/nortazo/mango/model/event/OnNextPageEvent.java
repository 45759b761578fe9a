package com.nortazo.mango.model.event;

/**
 * Moves the quotation slide show one slide forward.
 */
public class OnNextPageEvent {
}
