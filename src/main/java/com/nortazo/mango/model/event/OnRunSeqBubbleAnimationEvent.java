package com.nortazo.mango.model.event;

/**
 * Plays the bubble animation on the user detail screen.
 */
public class OnRunSeqBubbleAnimationEvent {
}
