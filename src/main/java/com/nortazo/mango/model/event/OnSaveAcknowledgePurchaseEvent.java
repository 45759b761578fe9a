/*
 * Holds the same order id and purchase token pair as OnDoAcknowledgePurchaseEvent; both are set in
 * the constructor and have no setters.
 */
package com.nortazo.mango.model.event;

/**
 * Stores a purchase that still has to be acknowledged.
 */
public class OnSaveAcknowledgePurchaseEvent {

    private String orderId;
    private String purchaseToken;

    public OnSaveAcknowledgePurchaseEvent(String orderId, String purchaseToken) {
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
