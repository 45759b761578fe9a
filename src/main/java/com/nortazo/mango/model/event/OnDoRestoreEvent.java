/*
 * Pairs the UserBackup to restore with the latest flag; the only constructor takes both, so every
 * sender must state explicitly whether this backup is the newest.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.UserBackup;

/**
 * Restores a backup (latest: it is the newest backup).
 */
public class OnDoRestoreEvent {

    private UserBackup userBackup;
    private boolean latest;

    public OnDoRestoreEvent(UserBackup userBackup, boolean latest) {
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
