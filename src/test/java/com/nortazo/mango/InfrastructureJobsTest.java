/*
 * Robolectric tests that drive the app's infrastructure paths end to end: remote-config review
 * mode, the developer-options exit, error-log upload, the no-internet bar, the offline reading
 * limit, text translation, remembered categories and deep links. Each test seeds state through
 * `publish`, `StateRepository` or `TestApp.putDoc`, starts the screens it needs, then advances the
 * app with `TestApp.run` or `TestApp.until` before asserting. The private helpers at the bottom
 * share no fields; all shared state lives in the app, its repositories, the event bus and the
 * connectivity shadow. `tearDown` puts those back to a connected, empty-config, fresh-bus baseline
 * so the tests can run in any order.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortazo.mango.model.RealmFavouriteCategory;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnExitAppEvent;
import com.nortazo.mango.receiver.network.NetworkChangeReceiver;
import com.nortazo.mango.repository.FavouriteCategoryRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailActivity;
import com.nortazo.mango.ui.setting.SettingActivity;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InfrastructureJobsTest {

    private static final String HOST = "https://mango.nortazo.com";
    private static final String REVIEW_ON = "[{\"appVersion\":\"1.0.0\",\"filterEnable\":true}]";

    /**
     * Restores the baseline after every test: brings the network back if a test left it down,
     * republishes empty config so review mode and the extra settings are off, and resets the event
     * bus that `developerOptionsEndTheApp` rewires.
     */
    @After
    public void tearDown() throws Exception {
        if (NetworkChangeReceiver.isNoInternet()) {
            network(true);
        }
        publish("{}", "[]");
        TestApp.resetEventBus();
    }

    /** A pushed remote config turns review mode on and the settings hide the backup row. */
    @Test
    public void remoteConfigPushTurnsReviewModeOn() {
        // Publishing the empty config first makes the starting state explicit, so the `VISIBLE`
        // check below is not affected by what an earlier test left in remote config.
        publish("{}", "[]");
        TestApp.startMain();
        assertEquals(View.VISIBLE, settingsRow(R.id.layoutBackupRestore));
        publish("{}", REVIEW_ON);
        // The wait ends once the config cache reports filtering for `"1.0.0"`, the `appVersion`
        // carried in `REVIEW_ON`. Only then is a freshly started settings screen expected to hide
        // the row.
        TestApp.until(() -> ConfigCacheService.isFilterCopyright("1.0.0"), 5000);
        assertEquals(View.GONE, settingsRow(R.id.layoutBackupRestore));
    }

    /** When review mode flips, the start drops the cached lists. */
    @Test
    public void reviewModeFlipClearsCachedListsAtStart() {
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        // The cached list is saved before the app starts, so the start-up pass is what has to find
        // the review-mode change and delete it. The stored `LAST_FILTER_COPYRIGHT` of `"true"`
        // records the new mode.
        state.save(new RealmState("LAST_DATA_RELATED_x", "[]"));
        publish("{}", REVIEW_ON);
        TestApp.startMain();
        TestApp.until(() -> !state.isExists("LAST_DATA_RELATED_x"), 5000);
        assertEquals("true", state.getValueById("LAST_FILTER_COPYRIGHT"));
    }

    /** With developer options on and the check enabled, the app warns and then exits. */
    @Test
    public void developerOptionsEndTheApp() {
        publish("{\"SETTING_ENABLE_VERIFY_DEV_MODE\":true}", "[]");
        // Turns on the system's developer-options flag in Robolectric's settings store, which is
        // what the check enabled by `SETTING_ENABLE_VERIFY_DEV_MODE` reads.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        TestApp.startMain();
        // The warning is expected only after a delay, so the clock is advanced 9000 ms before
        // waiting for the toast.
        TestApp.run(9000);
        TestApp.until(() -> ShadowToast.showedToast(str(R.string.title_exit_when_dev_mode)), 3000);
        ExitCatcher exit = new ExitCatcher();
        // Takes the application off the bus and puts `ExitCatcher` on it, so the `OnExitAppEvent`
        // posted after the warning is counted here. `tearDown` resets the bus afterwards.
        EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(exit);
        TestApp.run(8500);
        // Exactly one exit event within the next 8500 ms; a second post or none would fail.
        assertEquals(1, exit.events.size());
    }

    /** Developer options off: no warning. */
    @Test
    public void developerOptionsOffKeepTheAppRunning() {
        publish("{\"SETTING_ENABLE_VERIFY_DEV_MODE\":true}", "[]");
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        TestApp.startMain();
        // Runs longer than the 9000 ms the warning needed in `developerOptionsEndTheApp`, so no
        // toast after 11000 ms means the check did not fire.
        TestApp.run(11000);
        assertFalse(ShadowToast.showedToast(str(R.string.title_exit_when_dev_mode)));
    }

    /** A failed sign-in is logged to the backend when the remote setting asks for it. */
    @Test
    public void failedSignInUploadsAnErrorLog() {
        publish("{\"SETTING_COLLECT_ERROR_LOG\":true}", "[]");
        TestApp.startMain();
        // The count is taken after start-up so that only logs caused by the failed sign-in are
        // measured. `errorLogs` sorts by time, which puts the new entry at index `before`.
        int before = errorLogs().size();
        failSignIn();
        TestApp.until(() -> errorLogs().size() == before + 1, 5000);
        Map<String, Object> log = errorLogs().get(before);
        assertEquals("login", log.get("type"));
        // `extras` is read back as a generic map; its `VERSION_CODE` must match the app version
        // also used by `REVIEW_ON`.
        assertEquals("1.0.0", ((Map<?, ?>) log.get("extras")).get("VERSION_CODE"));
    }

    /** Without the setting nothing is uploaded. */
    @Test
    public void errorLogStaysLocalWithoutTheSetting() {
        publish("{}", "[]");
        TestApp.startMain();
        int before = errorLogs().size();
        failSignIn();
        // A fixed 2000 ms window is given to any upload; the count must not change within it.
        TestApp.run(2000);
        assertEquals(before, errorLogs().size());
    }

    /** Losing the network shows the no-internet bar, getting it back hides it. */
    @Test
    public void noInternetBarFollowsTheNetwork() {
        TestApp.startMain();
        SettingActivity settings = TestApp.start(SettingActivity.class, new Intent()).get();
        View bar = settings.findViewById(R.id.noInternetBar);
        // The bar's visibility is read from the same view each time, so it must follow each
        // broadcast sent by `network` without the screen being restarted.
        assertEquals(View.GONE, bar.getVisibility());
        network(false);
        assertEquals(View.VISIBLE, bar.getVisibility());
        network(true);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Offline, books opened without an ad are counted; past the daily limit reading stops with a warning. */
    @Test
    public void offlineOpensAreLimitedPerDay() {
        TestApp.startMain();
        network(false);
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        // Removing the last ad time means no recent ad covers this read, so the open is counted as
        // an offline open without an ad.
        state.delete("LAST_SHOW_ADS_TIME");
        String count = "COUNT_OPENED_BOOK_OFFLINE_" + DateTimeUtils.currentDay();
        // Seeds today's counter at 4. The first `read` raises it to 5 and increments
        // `download_count` from 0 to 1; the second `read` is then over the daily limit, shows the
        // warning and must leave the download count at 1.
        state.save(new RealmState(count, "4"));
        BookDetailActivity detail = openBook("b-off", "c-off", "x");
        read(detail);
        TestApp.until(() -> "5".equals(state.getValueById(count)), 5000);
        TestApp.until(() -> downloads("b-off") == 1, 5000);

        read(detail);
        TestApp.until(() -> ShadowToast.showedToast(str(R.string.title_warn_ads_offline_limit)), 5000);
        // An extra 1000 ms gives any late download increment time to land before the count is
        // checked.
        TestApp.run(1000);
        assertEquals(1, downloads("b-off"));
    }

    /** "translate" on a book's description hands the text to the Translate app. */
    @Test
    public void translateHandsTheTextToTheTranslateApp() {
        // Registers a fake translate activity that accepts `ACTION_PROCESS_TEXT` with
        // `text/plain`, so the package manager can resolve the app's translate intent to it.
        ComponentName translate = new ComponentName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(translate);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // `addDataType` only throws for a malformed MIME type; `text/plain` is not one, so
            // this turns an unexpected failure into a test error.
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(translate, filter);
        TestApp.startMain();
        BookDetailActivity detail = openBook("b-tr", "c-tr", "<p>Một câu <b>hay</b>.</p>");
        // Empties the started-intent queue so the next intent read is the one sent by the
        // translate action, not the ones from opening the book.
        drainStarted();
        translateDescription(detail);
        Intent sent = TestApp.nextStarted();
        assertEquals(translate, sent.getComponent());
        // The HTML description is reduced to its text before sending: `<p>Một câu <b>hay</b>.</p>`
        // becomes `Một câu hay.`, with tags gone and inner spacing kept.
        assertEquals("Một câu hay.", sent.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    }

    /** With no translate app installed the user is told so. */
    @Test
    public void translateWithoutTheAppSaysSo() {
        TestApp.startMain();
        BookDetailActivity detail = openBook("b-tr2", "c-tr", "<p>Một câu.</p>");
        drainStarted();
        translateDescription(detail);
        // Without the fake activity registered, nothing resolves the intent. The app must show the
        // not-found toast and start nothing.
        assertTrue(ShadowToast.showedToast(str(R.string.title_translate_not_found_app)));
        assertNull(TestApp.nextStarted());
    }

    /** Opening a book remembers its category, newest first. */
    @Test
    public void openedBooksRememberTheirCategories() {
        TestApp.startMain();
        openBook("b-p1", "c-p1", "x");
        openBook("b-p2", "c-p2", "x");
        FavouriteCategoryRepository categories = new FavouriteCategoryRepository(RuntimeEnvironment.getApplication());
        TestApp.until(() -> categories.isExists("c-p2"), 3000);
        // Reads the first two rows; the later-opened `c-p2` is expected first, then `c-p1`.
        List<RealmFavouriteCategory> rows = categories.getAll(0, 2).getRows();
        assertEquals("c-p2", rows.get(0).getId());
        assertEquals("c-p1", rows.get(1).getId());
    }

    /** Deep links open the book, author, collection, comment and user screens. */
    @Test
    public void deepLinksOpenTheirScreens() {
        TestApp.putDoc("book", "b-dl", bookDoc("b-dl", "c-dl", "x"));
        // An author with a description opens the author screen. `a-nd` below has no description
        // and is expected to open the related-books screen, with the author name as `relatedNote`.
        TestApp.putDoc("author", "a-dl", map("id", "a-dl", "name", "Nam Cao", "description", "Nhà văn"));
        TestApp.putDoc("author", "a-nd", map("id", "a-nd", "name", "Vô Danh"));
        TestApp.putDoc("user_collection", "col-dl", map("id", "col-dl", "name", "Tủ sách", "user", map("id", "u-dl")));
        TestApp.putDoc("user_comment", "cm-dl", map("id", "cm-dl", "bookId", "b-dl", "content", "Hay", "user", map("id", "u-dl")));
        TestApp.putDoc("user_profile", "u-dl", map("id", "u-dl", "name", "Lan"));
        ActivityController<MainActivity> main = TestApp.startMain();
        // Clears the intents started during launch so that each `open` call reads the intent
        // caused by its own link.
        drainStarted();

        assertEquals("b-dl", open(main, "/books/b-dl", BookDetailActivity.class).getStringExtra("bookId"));
        assertEquals("a-dl", open(main, "/authors/a-dl", AuthorDetailActivity.class).getStringExtra("authorId"));
        assertEquals("Vô Danh", open(main, "/authors/a-nd", BookRelatedActivity.class).getStringExtra("relatedNote"));
        // The collection and user screens receive their data as serialized JSON, so these checks
        // look for the name inside the extra string.
        assertTrue(open(main, "/collections/col-dl", UserCollectionViewerActivity.class).getStringExtra("collection").contains("Tủ sách"));
        assertEquals("cm-dl", open(main, "/comments/cm-dl", CommentDetailActivity.class).getStringExtra("commentId"));
        assertTrue(open(main, "/users/u-dl", PublicUserDetailActivity.class).getStringExtra("user").contains("Lan"));

        // A path with no id and an unknown path must open nothing; after 1000 ms the queue is
        // still empty.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/books")));
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/shops/1")));
        TestApp.run(1000);
        assertNull(TestApp.nextStarted());
    }

    /** A dynamic link that starts the app opens the book it carries. */
    @Test
    public void dynamicLinkOpensItsBook() {
        TestApp.putDoc("book", "b-dyn", bookDoc("b-dyn", "c-dyn", "x"));
        // The link is the launch intent rather than a `newIntent`, and it uses the `/link/`
        // prefix.
        TestApp.start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + "/link/books/b-dyn")));
        // Takes the first intent started, whatever it is; the next line asserts it is the book
        // screen.
        Intent opened = TestApp.started(i -> true);
        assertEquals(BookDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The intent the app produced is replayed to really start the book screen, checking that
        // it carries enough to show the book's name.
        BookDetailActivity detail = TestApp.start(BookDetailActivity.class, opened).get();
        assertTrue(TestApp.texts(detail).contains("Sách b-dyn"));
    }

    public static class ExitCatcher {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(OnExitAppEvent event) {
            events.add(event);
        }
    }

    /**
     * Delivers the link to the already-running main activity via `newIntent`, takes the first
     * intent it starts and checks the target class before returning it for extra checks.
     */
    private static Intent open(ActivityController<MainActivity> main, String path, Class<?> screen) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOST + path)));
        Intent opened = TestApp.started(i -> true);
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private static int settingsRow(int id) {
        // Starts a new settings screen on each call, so the row's visibility reflects the config
        // in force at that moment.
        return TestApp.start(SettingActivity.class, new Intent()).get().findViewById(id).getVisibility();
    }

    private static void failSignIn() {
        // Clears the `mango.account` property before the Google sign-in click; the callers expect
        // this click to end in a failed sign-in.
        System.clearProperty("mango.account");
        LoginActivity login = TestApp.start(LoginActivity.class, new Intent()).get();
        login.findViewById(R.id.signInButtonGoogle).performClick();
        TestApp.run(500);
    }

    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi entry whose connected state and detailed state
        // follow `connected`; availability is always set to true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Connectivity changes reach receivers only through this broadcast, so it is what the
        // no-internet bar and the offline checks react to. The 1000 ms run lets them handle it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.run(1000);
    }

    private static void read(BookDetailActivity detail) {
        detail.findViewById(R.id.layoutDocSach).performClick();
        TestApp.run(500);
        // The reward-ads dialog appears only in some cases. When it does, choosing to watch the ad
        // continues the read; otherwise the click alone was enough.
        Fragment ask = detail.getSupportFragmentManager().findFragmentByTag("rewardAdsDialog");
        if (ask != null) {
            ask.getView().findViewById(R.id.layoutWatchAds).performClick();
            TestApp.run(300);
        }
    }

    private static long downloads(String bookId) {
        // `download_count` is seeded as an `Integer` in `bookDoc` but may come back as another
        // number type after the app updates it, hence the cast through `Number`.
        return ((Number) ((Map<?, ?>) TestApp.getDoc("book", bookId).get("statistic")).get("download_count")).longValue();
    }

    private static void translateDescription(BookDetailActivity detail) {
        // A long click on the description opens a popup menu. The translate item's listener is
        // then invoked directly through the shadow, since Robolectric does not render the popup
        // for clicking.
        detail.findViewById(R.id.txtContent).performLongClick();
        TestApp.run(300);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.btnTranslate));
        TestApp.run(500);
    }

    private static BookDetailActivity openBook(String id, String categoryId, String description) {
        Map<String, Object> book = bookDoc(id, categoryId, description);
        // The same map is stored as the backend document and passed as JSON in the `book` extra,
        // so the screen and the backend agree on the book's fields.
        TestApp.putDoc("book", id, book);
        return TestApp.start(BookDetailActivity.class, new Intent().putExtra("book", JsonUtils.objectToJson(book))).get();
    }

    private static Map<String, Object> bookDoc(String id, String categoryId, String description) {
        // Builds a minimal epub book in Vietnamese whose single category is `categoryId`, with a
        // download count of 0 and a file named after the id, for example `b-off.epub`.
        return map("id", id, "name", "Sách " + id, "description", description, "book_type", "epub", "lang", "vi",
                "author", map("id", "a1", "name", "Tác giả"), "category", map("id", categoryId, "name", "Truyện"),
                "all_category_ids", java.util.Collections.singletonList(categoryId),
                "statistic", map("download_count", 0), "book_file", map("id", id + "-f", "name", id + ".epub", "ext", "epub"));
    }

    /**
     * Builds a map from alternating keys and values: `map("id", "x", "name", "y")` gives `{id=x,
     * name=y}`. Keys must be strings, a repeated key keeps its last value, and an odd-length
     * argument list throws.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static List<Map<String, Object>> errorLogs() {
        List<Map<String, Object>> logs = TestApp.docs("error_log");
        // Sorts the fetched list in place by `time`, oldest first, so indexes line up with upload
        // order.
        logs.sort((a, b) -> Long.compare(((Number) a.get("time")).longValue(), ((Number) b.get("time")).longValue()));
        return logs;
    }

    private static void publish(String commonConfig, String reviewMode) {
        // Both keys are set on every call, so each publish fully replaces the previous common
        // config and review-mode condition.
        Map<String, String> values = new HashMap<>();
        values.put("common_config", commonConfig);
        values.put("filter_copyright_condition", reviewMode);
        FirebaseRemoteConfig.getInstance().publish(values);
    }

    /**
     * `nextStarted` returns `null` once the queue is empty, which ends the loop.
     */
    private static void drainStarted() {
        while (TestApp.nextStarted() != null) {
            // drop the screens started so far
        }
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
