package com.nortazo.mango.model.event;

/**
 * Reconnects the billing service.
 */
public class OnReloadBillingServiceEvent {
}
