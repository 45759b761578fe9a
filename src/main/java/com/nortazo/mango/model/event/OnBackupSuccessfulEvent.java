/*
 * Event carrying the UserBackup record produced by a completed backup.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserBackup;

/**
 * A backup finished.
 */
public class OnBackupSuccessfulEvent {

    private UserBackup userBackup;

    public OnBackupSuccessfulEvent(UserBackup userBackup) {
        this.userBackup = userBackup;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }
}
