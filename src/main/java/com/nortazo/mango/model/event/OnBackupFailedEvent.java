package com.nortazo.mango.model.event;

/**
 * A backup run ended with an error; BackupActivity unlocks its button and shows a toast.
 */
public class OnBackupFailedEvent {
}
