package com.nortazo.mango.model.event;

/**
 * A book was opened offline without an ad; the offline counter goes up.
 */
public class OnIncreaseCountOfOpenedBookOfflineModeEvent {
}
