package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserBackup;

/**
 * Stores the record of a finished backup.
 */
public class OnSaveUserBackupEvent {

    private UserBackup userBackup;

    public OnSaveUserBackupEvent(UserBackup userBackup) {
        this.userBackup = userBackup;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }
}
