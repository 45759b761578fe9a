package com.nortazo.mango.model.event;

/**
 * A restore finished.
 */
public class OnRestoreSuccessfulEvent {
}
