package com.nortazo.mango.model.event;

/**
 * The portfolio books were reordered.
 */
public class OnUpdatePortfolioOrderEvent {
}
