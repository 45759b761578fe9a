package com.nortazo.mango.model.event;

/**
 * Rebuilds the reader helper.
 */
public class OnRestartR23HelperEvent {
}
