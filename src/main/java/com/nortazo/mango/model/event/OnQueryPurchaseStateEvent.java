package com.nortazo.mango.model.event;

/**
 * Asks the billing service to query and update the purchases.
 */
public class OnQueryPurchaseStateEvent {
}
