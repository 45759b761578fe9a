/*
 * Realm-stored record of one purchase, keyed by orderId, pairing the purchase token with a state
 * name in sate and a timestamp.
 */
package com.nortazo.mango.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A purchase waiting to be acknowledged; sate holds the AcknowledgePurchaseLocalState name.
 */
public class RealmAcknowledgePurchase extends RealmObject {

    /**
     * Primary key, so each orderId names at most one row of this Realm class.
     */
    @PrimaryKey
    private String orderId;
    private String purchaseToken;
    private String sate;
    /**
     * Defaults to the epoch milliseconds at which the Java object was built; setTime replaces it.
     */
    private long time = System.currentTimeMillis();

    public RealmAcknowledgePurchase() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getSate() {
        return sate;
    }

    public void setSate(String sate) {
        this.sate = sate;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
