package com.nortazo.mango.model.event;

import android.app.Activity;

import java.util.Map;

/**
 * Tells the user a subscription plan is required (activity null: the main activity).
 */
public class OnSubscriptionPlanRequiredEvent {

    private Activity activity;
    private Map<String, String> extras;

    public OnSubscriptionPlanRequiredEvent(Activity activity, Map<String, String> extras) {
        this.activity = activity;
        this.extras = extras;
    }

    public Activity getActivity() {
        return activity;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
