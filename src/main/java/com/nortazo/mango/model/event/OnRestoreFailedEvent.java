package com.nortazo.mango.model.event;

/**
 * A restore ended with an error.
 */
public class OnRestoreFailedEvent {
}
