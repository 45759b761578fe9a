package com.nortazo.mango.service;

import com.nortazo.mango.Const;
import com.nortazo.mango.model.realtime.ActivityLog;
import com.nortazo.mango.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Pages through a user's activity log (likes, bookmarks, replies to them), newest first. The logs
 * are stored per month, under "month_yyyyMM" of their time, and carry their times negated, so an
 * ascending read gives the newest first. A cursor is such a negated time: a page holds the logs
 * strictly older than it, taken from the month of the newest log it can hold.
 */
public class ActivityLogService {

    private static final ActivityLogService INSTANCE = new ActivityLogService();

    /**
     * Where the next page starts: the negated time of the last log handed out, or, once a month
     * has no more logs, the negated start of that month, so the next page reads the month before.
     */
    public volatile long lastTime;

    private ActivityLogService() {
        resetTime();
    }

    public static ActivityLogService getInstance() {
        return INSTANCE;
    }

    /**
     * Moves the cursor back to now, so paging starts again from the newest log.
     */
    public void resetTime() {
        lastTime = DateTimeUtils.getNowTime() * -1L;
    }

    /**
     * The newest page of the current month, for pull-to-refresh. The cursor is left where it is.
     */
    public List<ActivityLog> getNewestActivityLogs(String userId) {
        long now = DateTimeUtils.getNowTime();
        String month = DateTimeUtils.formatTimeWithDefaultTimeZone(now, "yyyyMM");
        return RealtimeServiceFactory.pickService().getActivityLogs(userId, now * -1L, month, Const.PAGE_SIZE_10);
    }

    /**
     * The page of logs older than time, from a single month. An empty page means that month has
     * nothing older, and the cursor then moves to the month before, so calling again with lastTime
     * reads that month.
     */
    public List<ActivityLog> getNextActivityLogs(String userId, long time) {
        // The newest log this page can hold is one millisecond older than the cursor.
        long newestTime = time * -1L - 1L;
        String month = DateTimeUtils.formatTimeWithDefaultTimeZone(newestTime, "yyyyMM");
        List<ActivityLog> logs = RealtimeServiceFactory.pickService().getActivityLogs(userId, time, month, Const.PAGE_SIZE_10);
        if (!logs.isEmpty()) {
            lastTime = logs.get(logs.size() - 1).getUpdatedTime();
        } else {
            lastTime = startOfMonth(newestTime) * -1L;
        }
        return logs;
    }

    /**
     * The first millisecond of the month holding time, in the default time zone (the zone the
     * month keys are written in).
     */
    private long startOfMonth(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
