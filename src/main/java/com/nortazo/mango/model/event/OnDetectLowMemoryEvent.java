package com.nortazo.mango.model.event;

/**
 * The system reported low memory.
 */
public class OnDetectLowMemoryEvent {
}
