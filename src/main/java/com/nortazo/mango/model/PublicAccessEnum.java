package com.nortazo.mango.model;

/**
 * Who may see a comment, review or collection, stored by name() in "publicAccess".
 */
public enum PublicAccessEnum {
    private_mode,
    public_mode
}
