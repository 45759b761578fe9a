package com.nortazo.mango.model.realtime;

/**
 * Platform of a device.
 */
public enum Platform {
    Android
}
