package com.nortazo.mango.model.event;

/**
 * Starts the next queued file download.
 */
public class OnNextDownloadingFileEvent {
}
