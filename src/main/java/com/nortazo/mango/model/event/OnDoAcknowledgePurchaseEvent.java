/*
 * Bundles the order id and purchase token of one purchase; both strings are set together in the
 * constructor and cannot be changed afterwards.
 */
package com.nortazo.mango.model.event;

/**
 * Acknowledges a purchase with the billing service.
 */
public class OnDoAcknowledgePurchaseEvent {

    private String orderId;
    private String purchaseToken;

    public OnDoAcknowledgePurchaseEvent(String orderId, String purchaseToken) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
