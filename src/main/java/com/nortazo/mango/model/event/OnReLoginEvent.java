package com.nortazo.mango.model.event;

/**
 * Asks the user detail screen to sign in again.
 */
public class OnReLoginEvent {
}
