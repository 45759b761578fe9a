package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserBackup;

/**
 * Stores the record of a finished restore (latest: the newest backup was restored).
 */
public class OnSaveUserRestoreEvent {

    private UserBackup userBackup;
    private boolean latest;

    public OnSaveUserRestoreEvent(UserBackup userBackup, boolean latest) {
        this.userBackup = userBackup;
        this.latest = latest;
    }

    public UserBackup getUserBackup() {
        return userBackup;
    }

    public boolean isLatest() {
        return latest;
    }
}
