package com.nortazo.mango.model.event;

import java.util.Map;

/**
 * The ad step is over (shown, skipped or not needed): the action in extras can run; meta carries
 * objects such as the activity.
 */
public class OnShowRewardAdsDoneEvent {

    private Map<String, String> extras;
    private Map<String, Object> meta;

    public OnShowRewardAdsDoneEvent(Map<String, String> extras) {
        this.extras = extras;
    }

    public OnShowRewardAdsDoneEvent(Map<String, String> extras, Map<String, Object> meta) {
        this.extras = extras;
        this.meta = meta;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }
}
