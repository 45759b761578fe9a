package com.nortazo.mango.model;

/**
 * Media type of the reader locators: html text or audio.
 */
public enum LocatorType {
    audio("audio/mpeg"),
    html("text/html");

    private final String value;

    LocatorType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
