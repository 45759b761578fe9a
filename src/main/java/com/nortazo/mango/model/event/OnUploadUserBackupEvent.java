/*
 * Carries the backup record whose file is to be uploaded; the record is stored by reference and
 * returned unchanged.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserBackup;

/**
 * Uploads a backup file to Google Drive.
 */
public class OnUploadUserBackupEvent {

    private UserBackup userBackup;

    public OnUploadUserBackupEvent(UserBackup userBackup) {
        this.userBackup = userBackup;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }
}
