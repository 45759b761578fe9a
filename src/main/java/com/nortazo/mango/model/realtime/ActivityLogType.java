package com.nortazo.mango.model.realtime;

/**
 * Kind of activity log.
 */
public enum ActivityLogType {
    BOOKMARK,
    LIKE,
    LIKE_COLLECTION,
    REPLY
}
