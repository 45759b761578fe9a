package com.nortazo.mango.model.event;

import java.util.Set;

/**
 * The remote config was updated and activated.
 */
public class OnUpdateRemoteConfigEvent {

    private Set<String> updatedKeys;

    public OnUpdateRemoteConfigEvent(Set<String> updatedKeys) {
        this.updatedKeys = updatedKeys;
    }

    public Set<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
