package com.nortazo.mango.model.event;

/**
 * Shows or updates the progress notification of a download.
 */
public class OnDownloadingFileShowNotificationEvent {

    private String downloadId;

    public OnDownloadingFileShowNotificationEvent(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getDownloadId() {
        return downloadId;
    }
}
