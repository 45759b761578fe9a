package com.nortazo.mango.model.event;

import com.nortazo.mango.model.download.DownloadingFile;

/**
 * A download was queued or is running; its progress dialog can be shown.
 */
public class OnDownloadingFileReadyEvent {

    private DownloadingFile downloadingFile;

    public OnDownloadingFileReadyEvent(DownloadingFile downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public DownloadingFile getDownloadingFile() {
        return downloadingFile;
    }
}
