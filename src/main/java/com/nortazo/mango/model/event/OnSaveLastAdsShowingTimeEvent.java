package com.nortazo.mango.model.event;

/**
 * Stores the time the last fullscreen ad was shown.
 */
public class OnSaveLastAdsShowingTimeEvent {
}
