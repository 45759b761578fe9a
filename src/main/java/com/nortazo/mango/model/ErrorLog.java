/*
 * Records one app-side error with a type from ErrorLogType, the log text and a time, plus an
 * extras map for anything else. time is a primitive long, so an unset time is 0 rather than null,
 * and type is null when the JSON names a constant that ErrorLogType lacks.
 */
package com.nortazo.mango.model;

import java.util.Map;

/**
 * An error log sent by the app (collection "error_log").
 */
public class ErrorLog {

    private String id;
    private ErrorLogType type;
    private String log;
    private long time;
    private Map<String, Object> extras;

    public ErrorLog() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ErrorLogType getType() {
        return type;
    }

    public void setType(ErrorLogType type) {
        this.type = type;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
