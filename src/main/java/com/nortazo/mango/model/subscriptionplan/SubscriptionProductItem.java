/*
 * Plain mutable holder for one subscription on the plan screen: it carries the same id, type and
 * weight fields as SubscriptionProductRemoteConfig, plus display text, a formatted price, an offer
 * token and the Play Billing ProductDetails. Every field starts null or false and changes only
 * through its setter; nothing here is checked or derived.
 */
package com.nortazo.mango.model.subscriptionplan;

import com.android.billingclient.api.ProductDetails;

/**
 * A subscription offered in the subscription plan screen.
 */
public class SubscriptionProductItem {

    private String id;
    private String name;
    private String description;
    private String type;
    private String formattedPrice;
    /**
     * Play Billing picks a subscription offer by this token when a purchase flow is launched; null
     * until set.
     */
    private String offerToken;
    /**
     * Boxed, so it may be null; unbox it only after a null check.
     */
    private Integer weight;
    /**
     * A primitive, so a new item starts out false.
     */
    private boolean registered;
    private ProductDetails product;

    public SubscriptionProductItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public ProductDetails getProduct() {
        return product;
    }

    public void setProduct(ProductDetails product) {
        this.product = product;
    }
}
