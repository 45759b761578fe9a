package com.nortazo.mango.model.event;

/**
 * The blocked list was changed on another device.
 */
public class OnUpdateBlockedlistStatusEvent {
}
