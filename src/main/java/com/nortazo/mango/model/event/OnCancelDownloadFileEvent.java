package com.nortazo.mango.model.event;

/**
 * Cancels the download with this downloading-file id.
 */
public class OnCancelDownloadFileEvent {

    private String id;

    public OnCancelDownloadFileEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
