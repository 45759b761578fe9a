/*
 * Event that forwards a Play Billing BillingResult, which holds the response code and debug
 * message of the failed call.
 */
package com.nortazo.mango.model.event;

import com.android.billingclient.api.BillingResult;

/**
 * A billing call returned an error.
 */
public class OnBillingResultErrorEvent {

    private BillingResult billingResult;

    public OnBillingResultErrorEvent(BillingResult billingResult) {
        this.billingResult = billingResult;
    }

    public BillingResult getBillingResult() {
        return billingResult;
    }
}
