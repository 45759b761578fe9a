package com.nortazo.mango.model.event;

/**
 * Cancels the periodic automatic backup job.
 */
public class OnCancelBackupScheduleEvent {
}
