package com.nortazo.mango.model.event;

/**
 * The billing query found no purchase history.
 */
public class OnNoPurchaseHistoryEvent {
}
