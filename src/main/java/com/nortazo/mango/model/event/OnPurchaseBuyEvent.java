/*
 * Carries the SubscriptionProductItem the user picked, set once in the constructor; the getter
 * returns that same object.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.subscriptionplan.SubscriptionProductItem;

/**
 * The user picked a subscription product to buy.
 */
public class OnPurchaseBuyEvent {

    private SubscriptionProductItem purchaseItem;

    public OnPurchaseBuyEvent(SubscriptionProductItem purchaseItem) {
        this.purchaseItem = purchaseItem;
    }

    public SubscriptionProductItem getPurchaseItem() {
        return purchaseItem;
    }
}
