package com.nortazo.mango.model.event;

/**
 * Restarts the main activity (after a setting or restore changed).
 */
public class OnRestartMainActivityEvent {
}
