package com.nortazo.mango.model.event;

/**
 * The book download on DownloadActivity failed.
 */
public class OnDownloadErrorEvent {

    private String message;

    public OnDownloadErrorEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
