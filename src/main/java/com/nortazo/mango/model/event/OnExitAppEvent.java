package com.nortazo.mango.model.event;

/**
 * Closes the app.
 */
public class OnExitAppEvent {
}
