package com.nortazo.mango.model;

/**
 * Reading status of a favourite book, stored by name() in its extras (READING_STATUS). ALL
 * means no filter.
 */
public enum ReadingStatus {
    ALL,
    READ,
    READING,
    UNREAD
}
