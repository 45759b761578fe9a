package com.nortazo.mango.model.event;

/**
 * Registers this device for the signed-in user.
 */
public class OnPushUpdateUserDeviceEvent {
}
