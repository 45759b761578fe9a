/*
 * Plain data holder for one subscription purchase, linking a user to the store's order id, product
 * id and purchase token, plus a time. Each field has a getter and setter.
 */
package com.nortazo.mango.model;

/**
 * A purchase of a subscription (collection "user_purchase_history").
 */
public class UserPurchaseHistory {

    private String id;
    /**
     * Embeds the whole User object, not an id.
     */
    private User user;
    private String orderId;
    private String productId;
    /**
     * Kept together with orderId and productId so that one record holds every identifier the
     * purchase returned.
     */
    private String purchaseToken;
    /**
     * A primitive long, so it reads as 0 when unset.
     */
    private long time;

    public UserPurchaseHistory() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
