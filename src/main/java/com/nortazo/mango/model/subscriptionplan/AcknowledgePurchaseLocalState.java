package com.nortazo.mango.model.subscriptionplan;

/**
 * Local state of a purchase acknowledgement, stored by name().
 */
public enum AcknowledgePurchaseLocalState {
    done,
    waiting
}
