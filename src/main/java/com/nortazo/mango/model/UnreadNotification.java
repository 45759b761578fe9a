/*
 * Holder for two unread counts, a total and a count of system notifications. Both are primitive
 * longs, so they start at 0.
 */
package com.nortazo.mango.model;

/**
 * Counts of unread notifications.
 */
public class UnreadNotification {

    private long count;
    private long countSystem;

    public UnreadNotification() {
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getCountSystem() {
        return countSystem;
    }

    public void setCountSystem(long countSystem) {
        this.countSystem = countSystem;
    }
}
