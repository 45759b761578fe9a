/*
 * Carries the billing library's ProductDetails list for the plans together with the product id the
 * user is already registered to, if any.
 */
package com.nortazo.mango.model.event;

import com.android.billingclient.api.ProductDetails;

import java.util.List;
import java.util.Optional;

/**
 * The product details of the subscription plans were loaded.
 */
public class OnLoadedSubscriptionProductDetailEvent {

    private List<ProductDetails> productDetails;
    /**
     * An empty Optional stands for no registered product, matching the value carried by
     * OnInitSubscriptionProductsEvent.
     */
    private Optional<String> registerProductId;

    public OnLoadedSubscriptionProductDetailEvent(List<ProductDetails> productDetails, Optional<String> registerProductId) {
        this.productDetails = productDetails;
        this.registerProductId = registerProductId;
    }

    public List<ProductDetails> getProductDetails() {
        return productDetails;
    }

    public Optional<String> getRegisterProductId() {
        return registerProductId;
    }
}
