package com.nortazo.mango.service;

import com.nortazo.mango.model.realtime.NotificationStatusTypeEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unread notification counts per kind, for the badge on the notification tab. Counts arrive from
 * the realtime listener and are reset when the user reads a list.
 */
public class NotificationStatusService {

    private static final NotificationStatusService INSTANCE = new NotificationStatusService();

    private final Map<NotificationStatusTypeEnum, Integer> unreadCounts = new ConcurrentHashMap<>();

    public static NotificationStatusService getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the count of one kind; the other kinds keep theirs. A null kind is ignored.
     */
    public void updateUnreadCountByType(NotificationStatusTypeEnum type, int unreadCount) {
        if (type != null) {
            unreadCounts.put(type, unreadCount);
        }
    }

    /**
     * The total over all kinds.
     */
    public Long getUnreadCount() {
        long total = 0;
        for (Integer count : unreadCounts.values()) {
            total += count;
        }
        return total;
    }

    public void clear() {
        unreadCounts.clear();
    }
}
