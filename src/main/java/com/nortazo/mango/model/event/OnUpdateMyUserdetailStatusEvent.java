package com.nortazo.mango.model.event;

/**
 * The user detail was changed on another device.
 */
public class OnUpdateMyUserdetailStatusEvent {
}
