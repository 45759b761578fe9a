package com.nortazo.mango.model.event;

/**
 * Restarts the local reader server.
 */
public class OnRestartR23ServerEvent {
}
