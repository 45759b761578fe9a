package com.nortazo.mango.model.event;

import java.util.Optional;

/**
 * The subscription product the user registered (empty when none).
 */
public class OnInitSubscriptionProductsEvent {

    private Optional<String> registeredProductId;

    public OnInitSubscriptionProductsEvent(Optional<String> registeredProductId) {
        this.registeredProductId = registeredProductId;
    }

    public Optional<String> getRegisteredProductId() {
        return registeredProductId;
    }
}
