package com.nortazo.mango.model.event;

/**
 * Moves the download progress on by percent points (fileId null: the whole book).
 */
public class OnUpdateDownloadPercentEvent {

    private String fileId;
    private int total;
    private int percent;

    public OnUpdateDownloadPercentEvent(String fileId, int total, int percent) {
        this.fileId = fileId;
        this.total = total;
        this.percent = percent;
    }

    public String getFileId() {
        return fileId;
    }

    public int getTotal() {
        return total;
    }

    public int getPercent() {
        return percent;
    }
}
