/*
 * Passes the whole DownloadingFile record rather than its id; the reference is stored as given and
 * the getter returns that same object.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.download.DownloadingFile;

/**
 * A downloading-file record was deleted.
 */
public class OnDeleteDownloadingFileEvent {

    private DownloadingFile downloadingFile;

    public OnDeleteDownloadingFileEvent(DownloadingFile downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public DownloadingFile getDownloadingFile() {
        return downloadingFile;
    }
}
