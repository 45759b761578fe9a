package com.nortazo.mango.service;

import com.nortazo.mango.service.impl.FirebaseRealtimeServiceImpl;

/**
 * Hands out the main Realtime Database service (comments, profiles, backups, reading progress,
 * cross-device status, activity logs, unread counters).
 */
public class RealtimeServiceFactory {

    public static final String DB_URL = "https://mango-default-rtdb.firebaseio.com";

    public static IFirebaseRealtimeService pickService() {
        return FirebaseRealtimeServiceImpl.getInstance(DB_URL);
    }
}
