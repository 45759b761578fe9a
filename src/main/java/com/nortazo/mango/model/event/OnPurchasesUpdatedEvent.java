/*
 * Carries the two arguments of the billing library's purchases-updated callback, the BillingResult
 * and the list of purchases.
 */
package com.nortazo.mango.model.event;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The purchases changed (result of the billing purchase flow).
 */
public class OnPurchasesUpdatedEvent {

    private BillingResult billingResult;
    /**
     * Can be null, as the billing library may pass no list, for example when the result is not OK.
     */
    private List<Purchase> purchases;

    public OnPurchasesUpdatedEvent(BillingResult billingResult, List<Purchase> purchases) {
        this.billingResult = billingResult;
        this.purchases = purchases;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }
}
