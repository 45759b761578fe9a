package com.nortazo.mango.model.event;

/**
 * Asks MyApplication to show the backup progress notification.
 */
public class OnBackupShowNotificationEvent {
}
