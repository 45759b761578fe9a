/*
 * Carries an error log text and its kind as a plain pair, set once in the constructor and read
 * back through the two getters.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.ErrorLogType;

/**
 * Sends an error log (when collecting is enabled).
 */
public class OnSaveErrorLogEvent {

    private ErrorLogType type;
    /**
     * Kept exactly as passed; the constructor does no null or empty check.
     */
    private String log;

    public OnSaveErrorLogEvent(ErrorLogType type, String log) {
        this.type = type;
        this.log = log;
    }

    public ErrorLogType getType() {
        return type;
    }

    public String getLog() {
        return log;
    }
}
