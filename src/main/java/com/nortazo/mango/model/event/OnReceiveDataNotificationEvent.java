/*
 * Holds the key-value data payload of the FCM message as a map of strings, stored by reference.
 */
package com.nortazo.mango.model.event;

import java.util.Map;

/**
 * A data message arrived from FCM.
 */
public class OnReceiveDataNotificationEvent {

    private Map<String, String> data;

    public OnReceiveDataNotificationEvent(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
