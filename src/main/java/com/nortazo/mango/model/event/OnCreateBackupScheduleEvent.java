package com.nortazo.mango.model.event;

/**
 * Schedules the periodic automatic backup, first run after the delay.
 */
public class OnCreateBackupScheduleEvent {

    private int delayInMinutes;

    public OnCreateBackupScheduleEvent(int delayInMinutes) {
        this.delayInMinutes = delayInMinutes;
    }

    public int getDelayInMinutes() {
        return delayInMinutes;
    }
}
