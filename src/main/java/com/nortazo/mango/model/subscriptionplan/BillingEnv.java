package com.nortazo.mango.model.subscriptionplan;

/**
 * Billing environment; name() selects the SETTING_PURCHASE_<env> remote setting.
 */
public enum BillingEnv {
    PROD
}
