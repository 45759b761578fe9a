package com.nortazo.mango.model.event;

/**
 * The home screen finished its first load.
 */
public class OnHomeScreenLoadDoneEvent {
}
