package com.nortazo.mango.model.download;

/**
 * State of a file in the download queue, stored by name().
 */
public enum DownloadStatus {
    cancelled,
    downloaded,
    downloading,
    failed,
    pending
}
