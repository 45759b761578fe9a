/*
 * Notification tab kept as one lazily created instance. Creating it also registers a static
 * UnreadCounter once for the process. The counter stores the latest unread count per kind in a
 * static map and redraws the two badges whenever the instance has a view. Tapping the system or
 * activity-log entry posts a read-all event, sets that kind to zero in the map and redraws at
 * once, then opens the screen with a translated title. The hidden flag set by the navigation host
 * is saved with the instance state and reapplied when the fragment is recreated.
 */
package com.nortazo.mango.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnUpdateNotificationStatusEvent;
import com.nortazo.mango.model.event.OnUpdateNotificationStatusReadAllEvent;
import com.nortazo.mango.model.event.OnUpdateNotificationStatusReadAllForSystemEvent;
import com.nortazo.mango.model.realtime.NotificationStatusTypeEnum;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.IHiddenFragment;
import com.nortazo.mango.ui.common.NoInternetFragment;
import com.nortazo.mango.ui.notification.activitylog.ActivityLogNotificationActivity;
import com.nortazo.mango.ui.notification.myself.MyselfNotificationActivity;
import com.nortazo.mango.ui.notification.system.SystemNotificationActivity;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.LangUtils;

import java.util.EnumMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Notification tab of MainActivity: entries to the system notifications, the personal
 * notifications and the activity log, the first and last with their unread counts. Opening one of
 * those two marks its kind read (the app-wide handlers then update the stored status and the
 * navigation badge).
 */
public class NotificationHomeFragment extends NoInternetFragment implements IHiddenFragment {
    /**
     * Created only in getInstance. refreshBadges reaches the live view through it.
     */
    private static NotificationHomeFragment INSTANCE = null;

    /**
     * Unread count per kind, as last reported by OnUpdateNotificationStatusEvent. Kept by a
     * subscriber registered for the whole process, so counts reported while this tab is stopped
     * (another screen on top) are not lost.
     */
    private static final Map<NotificationStatusTypeEnum, Integer> unreadCounts = new EnumMap<>(NotificationStatusTypeEnum.class);
    /**
     * A single subscriber object, registered once when the first instance is created.
     */
    private static final UnreadCounter unreadCounter = new UnreadCounter();

    /**
     * Public, because the bus invokes its handlers by reflection from another package.
     */
    public static final class UnreadCounter {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(OnUpdateNotificationStatusEvent event) {
            // The latest report for a kind replaces the earlier one. Kinds other than SYSTEM and
            // ACTIVITY are stored but never shown.
            unreadCounts.put(event.getNotificationStatus().getType(), event.getNotificationStatus().getUnreadCount());
            // MAIN thread mode ensures the badge views are touched only on the UI thread.
            refreshBadges();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(OnLogoutSuccessEvent event) {
            // Clearing the map hides both badges, because missing counts show as no badge.
            unreadCounts.clear();
            refreshBadges();
        }
    }

    private Activity activity;
    private View root;
    /**
     * Starts true. It changes only through setHidden and is written to the saved state.
     */
    private boolean isHidden = true;
    private TextView txtSystemUnread;
    private TextView txtActivityLogUnread;

    public static NotificationHomeFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationHomeFragment();
            EventBusUtils.register(unreadCounter);
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, a fragment that was hidden when saved is hidden again. A missing key
        // counts as visible.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_notification_home, container, false);
        // Kept for building the intents in open.
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        LinearLayout layoutSystemNotification = root.findViewById(R.id.layoutSystemNotification);
        LinearLayout layoutMyselfNotification = root.findViewById(R.id.layoutMyselfNotification);
        LinearLayout layoutActivityLog = root.findViewById(R.id.layoutActivityLog);
        txtSystemUnread = root.findViewById(R.id.txtSystemUnread);
        txtActivityLogUnread = root.findViewById(R.id.txtActivityLogUnread);

        layoutSystemNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                EventBusUtils.post(new OnUpdateNotificationStatusReadAllForSystemEvent(NotificationStatusTypeEnum.SYSTEM));
                // Zeroing locally hides the badge immediately; otherwise it would stay until the
                // next OnUpdateNotificationStatusEvent arrives for that kind.
                unreadCounts.put(NotificationStatusTypeEnum.SYSTEM, 0);
                showUnreadCounts();
                open(SystemNotificationActivity.class, "title_notification_system");
            }
        });

        layoutMyselfNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // Personal notifications are opened without marking anything read, and they have
                // no badge here.
                open(MyselfNotificationActivity.class, "title_notification_myself");
            }
        });

        layoutActivityLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // The activity log belongs to a signed-in user; signed out, the screen shows it
                // empty and there is nothing to mark read.
                if (UserService.getInstance().isSignedIn()) {
                    EventBusUtils.post(new OnUpdateNotificationStatusReadAllEvent(
                            UserService.getInstance().getCurrentUser().getId(), NotificationStatusTypeEnum.ACTIVITY));
                    unreadCounts.put(NotificationStatusTypeEnum.ACTIVITY, 0);
                    showUnreadCounts();
                }
                // The screen opens whether or not the user is signed in.
                open(ActivityLogNotificationActivity.class, "title_notification_activity_log");
            }
        });

        showUnreadCounts();
    }

    /**
     * The three screens read their header from the "title" extra, which they require.
     */
    private void open(Class<? extends Activity> screen, String titleName) {
        try {
            Bundle bundle = new Bundle();
            // The title is resolved by resource name through the static MainActivity instance. Any
            // failure here or when starting the screen is logged, and nothing opens.
            bundle.putString("title", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titleName));
            Intent intent = new Intent(activity, screen);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private static void refreshBadges() {
        // Before onCreateView sets root, a report is only stored in the map; init and onResume
        // show it later.
        if (INSTANCE != null && INSTANCE.root != null) {
            INSTANCE.showUnreadCounts();
        }
    }

    private void showUnreadCounts() {
        // get returns null for a kind never reported, which hides its badge.
        showBadge(txtSystemUnread, unreadCounts.get(NotificationStatusTypeEnum.SYSTEM));
        showBadge(txtActivityLogUnread, unreadCounts.get(NotificationStatusTypeEnum.ACTIVITY));
    }

    /**
     * No count or zero hides the badge; counts above 99 show as "99+".
     */
    private void showBadge(TextView badge, Integer count) {
        if (count == null || count <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            // Example: a count of 7 shows "7", and 150 shows "99+".
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Badges are drawn again on every resume, so counts that arrived while the view was
            // not shown appear. The three calls share one try, so a failure here skips the cover
            // updates.
            showUnreadCounts();
            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void setHidden(boolean isHidden) {
        // Only records the flag, for saving the instance state; the host performs the actual hide
        // or show.
        this.isHidden = isHidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }
}
