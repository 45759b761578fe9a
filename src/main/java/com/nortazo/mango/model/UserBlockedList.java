package com.nortazo.mango.model;

import java.util.Map;

/**
 * The users blocked by a user, by id (collection "user_blocked_list").
 */
public class UserBlockedList {

    private Map<String, UserBlockedItem> blockedList;

    public UserBlockedList() {
    }

    public Map<String, UserBlockedItem> getBlockedList() {
        return blockedList;
    }

    public void setBlockedList(Map<String, UserBlockedItem> blockedList) {
        this.blockedList = blockedList;
    }
}
