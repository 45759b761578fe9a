package com.nortazo.mango.model.event;

/**
 * Sends a text to a translation app.
 */
public class OnTranslateEvent {

    private String content;

    public OnTranslateEvent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
