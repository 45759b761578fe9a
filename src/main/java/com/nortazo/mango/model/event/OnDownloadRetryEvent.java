package com.nortazo.mango.model.event;

/**
 * Restarts the running book download on DownloadActivity.
 */
public class OnDownloadRetryEvent {
}
