/*
 * Robolectric tests for the notification lists, the unread badge, push taps and data messages, and
 * cross-device sync through realtime status records. `setUp` signs out and publishes config that
 * enables realtime notification and userdata statuses, then waits until the config cache reflects
 * it. Tests seed backend documents with `notification`, `book` and `TestApp.putDoc`, start screens
 * through `main`/`screen`, which record controllers in `screens` for `tearDown`, and follow taps
 * through the started-intent queue. Realtime database values are read back through `rtdb`, and
 * backend pushes that must not run on the main thread go through `background`.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.realtime.ActivityLog;
import com.nortazo.mango.model.realtime.ActivityLogType;
import com.nortazo.mango.model.realtime.NotificationStatus;
import com.nortazo.mango.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.mango.model.realtime.UserdataStatus;
import com.nortazo.mango.model.realtime.UserdataStatusActionEnum;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.utils.FileCacheUtils;
import com.nortazo.mango.ui.notification.NotificationHomeFragment;
import com.nortazo.mango.ui.notification.activitylog.ActivityLogNotificationActivity;
import com.nortazo.mango.ui.notification.myself.MyselfNotificationActivity;
import com.nortazo.mango.ui.notification.system.SystemNotificationActivity;
import com.nortazo.mango.ui.userdetail.PrivateUserDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The notification lists, the unread badge, push taps and data messages, cross-device sync. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Every controller started through `main` or `screen` is collected here so `tearDown` can
     * destroy it. `pushAboutNotificationsRefreshesCachedList` tears down and clears the list
     * mid-test to start the app cold.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts signed out, so tests that need a user sign in themselves after the main
        // screen is up.
        FirebaseAuth.getInstance().signOut();
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("common_config",
                "{\"SETTING_ENABLE_REALTIME_NOTIFICATION_STATUS\":true,\"SETTING_ENABLE_REALTIME_USERDATA_STATUS\":true}"));
        // The published config is applied asynchronously; tests that depend on realtime statuses
        // would be flaky if they started before the cache picked it up.
        TestApp.until(ConfigCacheService::getSettingEnableRealtimeUserdataStatus, 5000);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : screens) {
            try {
                // Each controller is driven to destroyed. A failure for one is swallowed so the
                // rest are still torn down.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private MainActivity main(Intent intent) {
        // With no intent the shared start helper is used. With an intent the main activity is
        // built directly from it so launch extras such as `BOOK_ID` or `NOTIFICATION_TYPE` are
        // read at creation.
        ActivityController<MainActivity> controller = intent == null ? TestApp.startMain()
                : Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(controller);
        if (intent != null) {
            // For launch intents, waits until at least one fragment is attached, bounded at 10000
            // ms, before callers expect the app to react to the extras.
            TestApp.until(() -> controller.get().getSupportFragmentManager().getFragments().size() > 0, 10000);
        }
        return controller.get();
    }

    private <T extends Activity> T screen(Class<T> type, Intent intent) {
        ActivityController<T> controller = TestApp.start(type, intent);
        screens.add(controller);
        return controller.get();
    }

    /** Opens the Notifications tab, taps one entry and starts the screen it asks for. */
    private <T extends Activity> T open(MainActivity main, int entryId, Class<T> type) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notification);
        // 500 ms lets the Notifications fragment attach so
        // `NotificationHomeFragment.getInstance()` has a view. Draining first makes the next
        // queued intent the one from the tap.
        TestApp.run(500);
        drainStarted();
        NotificationHomeFragment.getInstance().getView().findViewById(entryId).performClick();
        Intent intent = TestApp.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = screen(type, intent);
        // The started screen is given 1500 ms to load its list before tests read its texts.
        TestApp.run(1500);
        return screen;
    }

    private static void drainStarted() {
        while (TestApp.nextStarted() != null) {
        }
    }

    private static Intent awaitStarted() {
        Intent[] started = new Intent[1];
        // `nextStarted` removes the intent it returns, so the one-element array keeps the intent
        // pulled inside the wait condition for returning afterwards.
        TestApp.until(() -> (started[0] = TestApp.nextStarted()) != null, 10000);
        return started[0];
    }

    private static <T> T await(Task<T> task) {
        TestApp.until(task::isComplete, 5000);
        // Waits for completion, bounded at 5000 ms, before `getResult`.
        return task.getResult();
    }

    private static Object rtdb(String path) {
        // Reads the value stored at `path` in the realtime database at `DB_URL`, for example
        // `notification_status/user_<uid>/ACTIVITY/unread_count`.
        return await(FirebaseDatabase.getInstance(RealtimeServiceFactory.DB_URL).getReference().child(path).get()).getValue();
    }

    private static void notification(String id, String type, String userId, long time, Map<String, String> meta) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        fields.put("type", type);
        fields.put("user_id", userId);
        fields.put("title", "Title " + id);
        fields.put("body", "Body " + id);
        // `userId` and `meta` may be `null`, as for system notifications or ones without push
        // data; the map stores the nulls as given.
        fields.put("created_time", time);
        fields.put("meta", meta);
        TestApp.putDoc("notification", id, fields);
    }

    private static void book(String id, String name) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        fields.put("name", name);
        TestApp.putDoc("book", id, fields);
    }

    /** The enclosing view with this id of the view showing the text. */
    private static View row(Activity screen, String text, int id) {
        // Starts at the view showing `text` and walks up the parents to the one with `id`. The
        // caller must pick an id that is an ancestor, or the walk leaves the view tree.
        View view = TestApp.viewWithText(screen.getWindow().getDecorView(), text);
        while (view.getId() != id) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Runs a blocking backend call off the main thread, as the app does, and waits for it. */
    private static void background(Runnable call) {
        // The thread runs the call and the test thread waits, up to 5000 ms, until it has finished
        // before continuing.
        Thread thread = new Thread(call);
        thread.start();
        TestApp.until(() -> !thread.isAlive(), 5000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getUid();
    }

    /** The General list shows system notifications; a tap replays its push data and marks it read. */
    @Test
    public void systemNotifications() {
        book("nb1", "Pushed book");
        // A system notification carrying `BOOK_ID` push data is seeded next to a user-targeted
        // one, which must not appear in the General list.
        notification("n-sys", "system", null, System.currentTimeMillis(), Collections.singletonMap("BOOK_ID", "nb1"));
        notification("n-user", "user", "someone", System.currentTimeMillis(), null);
        MainActivity main = main(null);
        SystemNotificationActivity list = open(main, R.id.layoutSystemNotification, SystemNotificationActivity.class);
        List<String> texts = TestApp.texts(list);
        assertTrue(texts.toString(), texts.contains("Title n-sys") && texts.contains("Body n-sys"));
        assertFalse(texts.contains("Title n-user"));
        drainStarted();
        // Tapping the row is expected to replay the stored `BOOK_ID` meta as a book-detail start
        // with `bookId` `nb1`.
        row(list, "Title n-sys", R.id.layoutNotification).performClick();
        Intent detail = awaitStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("nb1", detail.getStringExtra("bookId"));
        TestApp.run(300);
        // The read mark is stored locally under `LAST_NOTIFICATION_READ_FLAG_` followed by the
        // notification id.
        assertEquals("true", new StateRepository(main).getValueById("LAST_NOTIFICATION_READ_FLAG_n-sys"));
    }

    /** For you lists the signed-in user's own notifications only. */
    @Test
    public void personalNotifications() {
        MainActivity main = main(null);
        // Signs in after start-up; the uid used as `user_id` below is only available once signed
        // in.
        TestApp.signIn("p76@example.com");
        notification("n-mine", "user", uid(), System.currentTimeMillis(), null);
        notification("n-theirs", "user", "someone-else", System.currentTimeMillis(), null);
        MyselfNotificationActivity list = open(main, R.id.layoutMyselfNotification, MyselfNotificationActivity.class);
        List<String> texts = TestApp.texts(list);
        assertTrue(texts.toString(), texts.contains("Title n-mine"));
        assertFalse(texts.contains("Title n-theirs"));
    }

    /** Signed out, For you still lists the notifications sent to this install's messaging token. */
    @Test
    public void personalNotificationsOfSignedOutInstall() {
        MainActivity main = main(null);
        StateRepository state = new StateRepository(main);
        // The messaging token is stored asynchronously after start-up, so the test waits for it
        // before deriving the notification's target id.
        TestApp.until(() -> state.isExists("LAST_FCM_TOKEN"), 5000);
        String token = state.getValueById("LAST_FCM_TOKEN");
        // A signed-out install is addressed as the token prefix followed by the MD5 hash of its
        // stored messaging token.
        notification("n-token", "user", MyselfNotificationActivity.TOKEN_AS_USER_ID_PREFIX + DataUtils.MD5Hash(token),
                System.currentTimeMillis(), null);
        MyselfNotificationActivity list = open(main, R.id.layoutMyselfNotification, MyselfNotificationActivity.class);
        assertTrue(TestApp.texts(list).contains("Title n-token"));
    }

    /** Signed out, the activity log is empty and nothing is marked read. */
    @Test
    public void activityLogSignedOutIsEmpty() {
        MainActivity main = main(null);
        ActivityLogNotificationActivity list = open(main, R.id.layoutActivityLog, ActivityLogNotificationActivity.class);
        // Signed out, the list shows the no-data view and hides the results layout.
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNoData).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.layoutSearchResult).getVisibility());
    }

    /** A like on the user's comment, logged by another device, is listed and a tap marks it read. */
    @Test
    public void activityLog() {
        MainActivity main = main(null);
        TestApp.signIn("a77@example.com");
        Map<String, Object> comment = new HashMap<>();
        comment.put("id", "cm77");
        comment.put("content", "Nice book");
        comment.put("type", "normal");
        comment.put("user", Collections.singletonMap("id", uid()));
        TestApp.putDoc("user_comment", "cm77", comment);
        ActivityLog log = new ActivityLog();
        log.setId("log77");
        log.setType(ActivityLogType.LIKE);
        log.setUserId(uid());
        log.setCommentId("cm77");
        // Both times are stored negated.
        log.setCreatedTime(-System.currentTimeMillis());
        log.setUpdatedTime(-System.currentTimeMillis());
        Map<String, Object> extras = new HashMap<>();
        extras.put("FROM_USER_ID", "fan");
        extras.put("FROM_USER_NAME", "Fan");
        extras.put("COMMENT_TYPE", "normal");
        extras.put("SHORT_CONTENT", "Nice book");
        log.setExtras(extras);
        // The activity log is pushed through the realtime service off the main thread and finished
        // before the list is opened.
        background(() -> RealtimeServiceFactory.pickService().pushActivityLog(uid(), log));
        ActivityLogNotificationActivity list = open(main, R.id.layoutActivityLog, ActivityLogNotificationActivity.class);
        List<String> texts = TestApp.texts(list);
        assertTrue(texts.toString(), texts.contains("Nice book"));
        drainStarted();
        // Taps the row holding the comment text and expects a start for comment `cm77`.
        row(list, "Nice book", R.id.layoutInfo).performClick();
        Intent detail = awaitStarted();
        assertEquals("cm77", detail.getStringExtra("commentId"));
        TestApp.run(500);
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        // The read flag is stored under the current month, e.g.
        // `activity_log/month_<yyyyMM>/user_<uid>/log_log77/read`, so it must be `true` there
        // after the tap.
        assertEquals(true, rtdb("activity_log/month_" + month + "/user_" + uid() + "/log_log77/read"));
    }

    /** New system notifications and a pushed activity counter add up on the tab badge; opening each list clears its part. */
    @Test
    public void unreadBadgeAndMarkAllRead() {
        MainActivity main = main(null);
        // Setting the app's last read time 1000 ms in the past makes `n78`, created just after,
        // count as one unread system notification.
        new StateRepository(main).save(new RealmState("LAST_NOTIFICATION_APP_READ_TIME", String.valueOf(System.currentTimeMillis() - 1000)));
        notification("n78", "system", null, System.currentTimeMillis(), null);
        TestApp.signIn("b78@example.com");
        // 5000 ms lets sign-in and the status listeners settle before the activity status is
        // pushed.
        TestApp.run(5000);
        NotificationStatus status = new NotificationStatus();
        status.setUserId(uid());
        status.setType(NotificationStatusTypeEnum.ACTIVITY);
        status.setUpdatedTime(System.currentTimeMillis());
        RealtimeServiceFactory.pickService().pushUpdateNotificationStatus(uid(), status);
        TestApp.run(1000);
        BadgeDrawable badge = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getBadge(R.id.navigation_notification);
        assertTrue(badge.isVisible());
        // The badge sums both sources: 1 unread system notification plus 1 from the pushed
        // `ACTIVITY` status gives 2.
        assertEquals(2, badge.getNumber());
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notification);
        TestApp.run(500);
        View home = NotificationHomeFragment.getInstance().getView();
        assertEquals("1", text(home, R.id.txtSystemUnread));
        assertEquals("1", text(home, R.id.txtActivityLogUnread));
        // Opening the General list clears the system part, leaving 1. Opening the activity log
        // then clears the rest, which hides the badge and writes an `unread_count` of 0 for
        // `ACTIVITY` to the realtime database.
        open(main, R.id.layoutSystemNotification, SystemNotificationActivity.class);
        assertEquals(1, badge.getNumber());
        open(main, R.id.layoutActivityLog, ActivityLogNotificationActivity.class);
        assertFalse(badge.isVisible());
        assertEquals(0L, ((Number) rtdb("notification_status/user_" + uid() + "/ACTIVITY/unread_count")).longValue());
    }

    /**
     * A push tap (launch extras) opens the book; a data message, delivered to the messaging
     * service the manifest declares, cleans the cached lists and the book files not downloaded.
     */
    @Test
    public void pushTapAndDataMessage() throws Exception {
        book("pb79", "Pushed");
        drainStarted();
        // The launch extra `BOOK_ID` stands for the data of a tapped push; the built main activity
        // must start book detail for it.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("BOOK_ID", "pb79");
        MainActivity main = main(tap);
        Intent detail = awaitStarted();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());

        StateRepository state = new StateRepository(main);
        state.save(new RealmState("LAST_DATA_TOP_79", "[]"));
        File books = new File(main.getFilesDir(), "books");
        books.mkdirs();
        File cached = new File(books, "cached79.epub");
        // One file carries `DOWNLOADED_PREFIX` and one does not; only the unprefixed one is
        // expected to be deleted by the clean action.
        File downloaded = new File(books, FileCacheUtils.DOWNLOADED_PREFIX + "kept79.epub");
        assertTrue(cached.createNewFile() && downloaded.createNewFile());
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(main.getPackageName()).putExtra("ACTION", "CLEAN_LOCAL_CACHE");
        // Resolves the service registered for `com.google.firebase.MESSAGING_EVENT` in this
        // package, so the test delivers the data message to the class the manifest declares rather
        // than naming it.
        String service = main.getPackageManager().resolveService(message, 0).serviceInfo.name;
        // Creates that service with the message intent and calls `startCommand`, which is how the
        // `CLEAN_LOCAL_CACHE` action reaches it here.
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), message).create().startCommand(0, 1);
        TestApp.run(1000);
        assertFalse(state.isExists("LAST_DATA_TOP_79"));
        assertFalse(cached.exists());
        assertTrue(downloaded.exists());
    }

    /** The General list is kept for 15 minutes, but a push about system notifications drops it so the new one shows. */
    @Test
    public void pushAboutNotificationsRefreshesCachedList() {
        notification("n-old", "system", null, System.currentTimeMillis() - 5000, null);
        MainActivity main = main(null);
        open(main, R.id.layoutSystemNotification, SystemNotificationActivity.class);
        notification("n-new", "system", null, System.currentTimeMillis(), null);
        // The second open within the same run still shows the cached list, so `n-new`, added after
        // the first load, is absent.
        assertFalse(TestApp.texts(open(main, R.id.layoutSystemNotification, SystemNotificationActivity.class)).contains("Title n-new"));
        // Destroys all screens, then clears the list so the restarted main activity is tracked on
        // its own.
        tearDown();
        screens.clear();
        drainStarted();
        // A launch with `NOTIFICATION_TYPE` `system` is expected to open the General list directly
        // and drop its cache, so `n-new` now shows.
        main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NOTIFICATION_TYPE", "system"));
        SystemNotificationActivity list = screen(SystemNotificationActivity.class, awaitStarted());
        TestApp.run(1500);
        assertTrue(TestApp.texts(list).contains("Title n-new"));
    }

    /** A userdata status is applied once, and only when another device sent it. */
    @Test
    public void syncIgnoresOwnAndOldStatuses() {
        MainActivity main = main(null);
        TestApp.signIn("y80@example.com");
        TestApp.run(4000);
        StateRepository state = new StateRepository(main);
        // One base time drives all three pushes. A status from this device at `time` is ignored;
        // `other-device` at `time - 1` is not applied, so the saved list stays; `other-device` at
        // `time + 1` is newer and deletes the cached favourites.
        long time = System.currentTimeMillis();
        state.save(new RealmState("LAST_DATA_USER_FAVOURITE_y80", "[]"));
        pushStatus(DeviceUtils.getDeviceId(main), UserdataStatusActionEnum.BOOKSHELF, time);
        assertTrue(state.isExists("LAST_DATA_USER_FAVOURITE_y80"));
        pushStatus("other-device", UserdataStatusActionEnum.BOOKSHELF, time - 1);
        assertTrue(state.isExists("LAST_DATA_USER_FAVOURITE_y80"));
        pushStatus("other-device", UserdataStatusActionEnum.BOOKSHELF, time + 1);
        assertFalse(state.isExists("LAST_DATA_USER_FAVOURITE_y80"));
    }

    private static void pushStatus(String deviceId, UserdataStatusActionEnum action, long time) {
        UserdataStatus status = new UserdataStatus();
        status.setUserId(uid());
        status.setDeviceId(deviceId);
        status.setAction(action);
        status.setUpdatedTime(time);
        background(() -> RealtimeServiceFactory.pickService().pushUpdateUserdataStatus(uid(), status));
        // 1000 ms lets the realtime listener apply or ignore the status before the caller checks
        // the cache.
        TestApp.run(1000);
    }

    /**
     * Signing in registers this device once under the user; a portfolio made on another
     * device reaches this device's You tab through the userdata status.
     */
    @Test
    public void crossDeviceSync() {
        MainActivity main = main(null);
        TestApp.signIn("x80@example.com");
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        TestApp.run(4000);
        // Signing out and back in as the same user must not add a second device entry; the check
        // below expects exactly one key, `device_` plus this device's id.
        FirebaseAuth.getInstance().signOut();
        TestApp.signIn("x80@example.com");
        TestApp.run(4000);
        Map<?, ?> devices = (Map<?, ?>) rtdb("devices/user_" + uid());
        assertEquals(Collections.singleton("device_" + DeviceUtils.getDeviceId(main)), devices.keySet());
        Map<String, Object> portfolio = new HashMap<>();
        portfolio.put("id", uid());
        portfolio.put("name", "Made elsewhere");
        portfolio.put("portfolioBooks", new HashMap<>());
        TestApp.putDoc("user_portfolio", uid(), portfolio);
        // A `MY_USERDETAIL` status from another device is expected to make this device reload the
        // user's portfolio, so after 6000 ms the You tab shows the name saved on the backend.
        pushStatus("other-device", UserdataStatusActionEnum.MY_USERDETAIL, System.currentTimeMillis());
        TestApp.run(6000);
        View you = PrivateUserDetailFragment.getInstance().getView();
        assertTrue(TestApp.texts(you).toString(), TestApp.texts(you).contains("Made elsewhere"));
    }
}
