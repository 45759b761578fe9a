package com.nortazo.mango.model.event;

/**
 * Reloads the portfolio of the signed-in user.
 */
public class OnReloadPortfolioEvent {
}
