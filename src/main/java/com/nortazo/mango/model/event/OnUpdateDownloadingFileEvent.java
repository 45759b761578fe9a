/*
 * Holds only the id of the changed downloading-file record, not the record itself.
 */
package com.nortazo.mango.model.event;

/**
 * A downloading-file record changed.
 */
public class OnUpdateDownloadingFileEvent {

    private String id;

    public OnUpdateDownloadingFileEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
