/*
 * Wraps one purchase history record; the constructor stores the reference as passed, so later
 * changes to that object show through the getter.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserPurchaseHistory;

/**
 * Stores a purchase in the purchase history.
 */
public class OnSavePurchaseHistoryEvent {

    private UserPurchaseHistory userPurchaseHistory;

    public OnSavePurchaseHistoryEvent(UserPurchaseHistory userPurchaseHistory) {
        this.userPurchaseHistory = userPurchaseHistory;
    }

    public UserPurchaseHistory getUserPurchaseHistory() {
        return userPurchaseHistory;
    }
}
