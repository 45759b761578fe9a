package com.nortazo.mango.model.event;

/**
 * addSize more bytes of a file were downloaded; a negative addSize takes back the bytes of a failed
 * attempt.
 */
public class OnUpdateDownloadSizeEvent {

    private String fileId;
    private long addSize;

    public OnUpdateDownloadSizeEvent(String fileId, long addSize) {
        this.fileId = fileId;
        this.addSize = addSize;
    }

    public String getFileId() {
        return fileId;
    }

    public long getAddSize() {
        return addSize;
    }
}
