package com.nortazo.mango.model;

/**
 * Whether the copyright filter is on for one app version (remote config entry).
 */
public class FilterCopyrightCondition {

    private String appVersion;
    private Boolean filterEnable;

    public FilterCopyrightCondition() {
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public Boolean isFilterEnable() {
        return filterEnable;
    }

    public void setFilterEnable(Boolean filterEnable) {
        this.filterEnable = filterEnable;
    }
}
