package com.nortazo.mango.ui.common;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's single access point to the default EventBus. register and unregister may be called
 * more than once for the same subscriber (a base class and its subclass both do it in
 * onStart/onStop); only the first call has an effect.
 */
public final class EventBusUtils {

    public static void register(Object subscriber) {
        try {
            EventBus bus = EventBus.getDefault();
            if (!bus.isRegistered(subscriber)) {
                bus.register(subscriber);
            }
        } catch (Exception e) {
            // Thrown, for example, for a subscriber without any @Subscribe method.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void unregister(Object subscriber) {
        try {
            EventBus bus = EventBus.getDefault();
            if (bus.isRegistered(subscriber)) {
                bus.unregister(subscriber);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Delivered to every registered subscriber of the event's type, in the thread mode each
     * handler declares.
     */
    public static void post(Object event) {
        try {
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
