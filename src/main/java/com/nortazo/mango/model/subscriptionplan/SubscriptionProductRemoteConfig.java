/*
 * Mutable bean for one subscription entry of the purchase remote setting: only id, type and
 * weight, all null until their setters run.
 */
package com.nortazo.mango.model.subscriptionplan;

/**
 * A subscription listed in the SETTING_PURCHASE_<env> remote setting.
 */
public class SubscriptionProductRemoteConfig {

    private String id;
    private String type;
    /**
     * Integer, so a missing weight stays null rather than 0.
     */
    private Integer weight;

    public SubscriptionProductRemoteConfig() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
