package com.nortazo.mango.model.event;

/**
 * Signs in to Google Drive silently (for backups).
 */
public class OnRequestLoginGoogleDriveSilentEvent {
}
