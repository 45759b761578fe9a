/*
 * True means the device has no connection; false means a connection is available.
 */
package com.nortazo.mango.model.event;

/**
 * The connectivity changed.
 */
public class OnNoInternetEvent {

    private boolean noInternet;

    public OnNoInternetEvent(boolean noInternet) {
        this.noInternet = noInternet;
    }

    public boolean isNoInternet() {
        return noInternet;
    }
}
