/*
 * Pairs a key with a string value, so any number or flag stored in it must be parsed by the
 * caller; both fields are null when absent.
 */
package com.nortazo.mango.model;

/**
 * A server setting (collection "config").
 */
public class Config {

    private String key;
    private String value;

    public Config() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
