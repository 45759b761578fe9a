/*
 * Drives the settings and personalisation screens under Robolectric by clicking through them as a
 * user would, then checks stored state, started intents and visible views. Most tests first call
 * publish, which pushes Remote Config values and waits until ConfigCacheService holds them. They
 * then call openSettings, which starts MainActivity, picks the You tab, taps the gear and opens
 * the SettingActivity intent that tap fired. Results are read back through StateRepository keys,
 * TestApp's record of started intents and its stored documents, or toasts. Every controller opened
 * is kept in one list so the @After hook, and startMain before a restart, can tear screens down.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nortazo.mango.model.BackgroundSetting;
import com.nortazo.mango.model.BackgroundType;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.HomeSettingService;
import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.ui.activity.backgroundsetting.BackgroundSettingActivity;
import com.nortazo.mango.ui.activity.requestbook.RequestBookActivity;
import com.nortazo.mango.ui.setting.SettingActivity;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Settings and personalisation jobs (86-98), run from the You tab's gear. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    private static final String EMAIL = "settings.user@example.com";

    /**
     * Holds each controller started through open or startMain. JUnit creates a new instance for
     * each test method, so the list starts empty in every test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Each test starts signed out, so rows that need an account, such as Request a book and the
     * messenger button, begin in their signed-out state.
     */
    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Tears down every opened screen. It also runs inside startMain and in mid-test restarts, so a
     * controller may already be destroyed when it is reached.
     */
    @After
    public void close() {
        for (ActivityController<?> c : opened) {
            try {
                // Follows the lifecycle order pause, stop, destroy. A controller that was already
                // finished or destroyed throws, and that is caught so the remaining screens still
                // close.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    /**
     * Starts the screen with the given intent and records its controller for teardown. The intent
     * usually comes from TestApp.startedScreen, which is the intent the previous screen fired but
     * that nothing has started yet.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = TestApp.start(screen, intent);
        opened.add(c);
        return c.get();
    }

    /** Starts the app from its launcher; a MainActivity left from before is closed first, as it is one per process. */
    private MainActivity startMain() {
        // Clears the list after closing so the @After hook does not try to destroy these
        // controllers a second time.
        close();
        opened.clear();
        ActivityController<MainActivity> c = TestApp.startMain();
        opened.add(c);
        return c.get();
    }

    /** Publishes common_config and the review-mode map as the Remote Config console does. */
    private static void publish(Map<String, Boolean> review, Object... keyValues) {
        // Reads keyValues as pairs: an even index holds a String key and the next index holds its
        // value, so ("A", true, "B", "x") gives {A=true, B=x}. An odd count fails on keyValues[i +
        // 1].
        Map<String, Object> common = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            common.put((String) keyValues[i], keyValues[i + 1]);
        }
        // Builds the review-mode JSON array by hand. A comma goes in only once something follows
        // the opening bracket, so {"1.0.0"=false} becomes
        // [{"appVersion":"1.0.0","filterEnable":false}] and an empty map becomes [].
        StringBuilder filter = new StringBuilder("[");
        for (Map.Entry<String, Boolean> e : review.entrySet()) {
            filter.append(filter.length() > 1 ? "," : "").append("{\"appVersion\":\"").append(e.getKey())
                    .append("\",\"filterEnable\":").append(e.getValue()).append("}");
        }
        Map<String, String> values = new HashMap<>();
        values.put("common_config", new Gson().toJson(common));
        values.put("filter_copyright_condition", filter.append("]").toString());
        FirebaseRemoteConfig.getInstance().publish(values);
        // Returns only when the cache holds maps equal to both published ones, so the screens
        // opened next never read an older config. It gives up at the 5000 limit.
        TestApp.until(() -> common.equals(ConfigCacheService.commonConfig)
                && review.equals(ConfigCacheService.getFilterCopyrightCondition()), 5000);
    }

    /** Starts the app, opens the You tab and taps its gear. */
    private SettingActivity openSettings() {
        // startMain closes any screens still open first, so the settings screen always sits on top
        // of a freshly started MainActivity.
        MainActivity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        // Lets the You tab's content settle before the gear layout is clicked.
        TestApp.run(1000);
        main.findViewById(R.id.layoutSetting).performClick();
        // The click only fires an intent. startedScreen picks that intent up, and open actually
        // creates the SettingActivity from it.
        return open(SettingActivity.class, TestApp.startedScreen(SettingActivity.class));
    }

    private static Intent startedView(String prefix) {
        // Matches the first started VIEW intent whose data string begins with the prefix.
        return TestApp.started(i -> Intent.ACTION_VIEW.equals(i.getAction()) && i.getDataString().startsWith(prefix));
    }

    private static boolean shown(SettingActivity s, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE are both treated as hidden.
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String state(String key) {
        return new StateRepository(RuntimeEnvironment.getApplication()).getValueById(key);
    }

    private static BackgroundSetting background() {
        // Parses the JSON stored under SETTING_BACKGROUND. The anonymous TypeToken subclass
        // carries the target type to the parser.
        return JsonUtils.jsonToObject(state("SETTING_BACKGROUND"), new TypeToken<BackgroundSetting>() {
        });
    }

    @Test
    public void hubShowsTheRowsTheConsoleEnablesAndReviewModeHidesThem() {
        // With every row enabled and review mode off for the app's version, all rows and the
        // version line must appear.
        publish(Map.of("1.0.0", false), "SETTING_ENABLE_REVIEW", true, "SETTING_ENABLE_SHARE", true,
                "SETTING_ENABLE_REQUEST", true, "SETTING_ENABLE_GUIDE", true, "SETTING_ENABLE_POLICY", true,
                "SETTING_ENABLE_POLICY_URL", "https://mango.example/policy", "SETTING_ENABLE_TERMS_OF_USE", true,
                "SETTING_TERMS_OF_USE_URL", "https://mango.example/terms");
        SettingActivity s = openSettings();
        List<String> texts = TestApp.texts(s);
        for (String row : new String[]{"Night mode", "Home screen", "Background", "Privacy", "Rate the app",
                "Share the app", "Request a book", "Guide", "Privacy policy", "Terms of use", "Version 1.0.0"}) {
            assertTrue(row + " in " + texts, texts.contains(row));
        }
        // The messenger button stays hidden because no messenger id was published and the user is
        // signed out.
        assertFalse(shown(s, R.id.btnFbMessenger));

        // The second config turns review mode on for the same version and sets a policy URL that
        // is only a space.
        publish(Map.of("1.0.0", true), "SETTING_ENABLE_GUIDE", true, "SETTING_ENABLE_POLICY", true,
                "SETTING_ENABLE_POLICY_URL", " ");
        s = openSettings();
        // Under review mode these rows are hidden even though guide and policy are still enabled,
        // while the background row stays visible.
        for (int id : new int[]{R.id.layoutHomeSetting, R.id.layoutPrivacySetting, R.id.layoutBackupRestore,
                R.id.layoutGuide, R.id.layoutPolicy, R.id.layoutReview, R.id.btnTiktok}) {
            assertFalse(shown(s, id));
        }
        assertTrue(shown(s, R.id.layoutBackgroundSetting));
    }

    @Test
    public void nightModeAndContrastSwitchesRestartMainWithTheNewTheme() {
        publish(Map.of());
        SettingActivity s = openSettings();
        ((Switch) s.findViewById(R.id.btnNightMode)).performClick();
        ((Switch) s.findViewById(R.id.btnContrastMode)).performClick();
        // Each switch writes its state as the string "true" as soon as it is clicked, before any
        // restart.
        assertEquals("true", state("NIGHT_MODE"));
        assertEquals("true", state("HIGH_CONTRAST_MODE"));
        // The theme change restarts the app and then exits the process. NoExit is installed only
        // for this window and the old manager is restored in finally, so the JVM's normal exit is
        // not blocked later.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        Intent restart;
        try {
            // The restart intent is the one carrying FLAG_ACTIVITY_CLEAR_TASK.
            restart = TestApp.started(i -> (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            // Runs the main looper while NoExit is in place, so the exit that follows the restart
            // is refused rather than ending the JVM.
            TestApp.run(500);
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Tears down the old screens, as the restarted process would no longer have them.
        close();
        opened.clear();
        // the new process reads the theme at its start
        ThemeService.getInstance().init(RuntimeEnvironment.getApplication());
        // Starts Main from the restart intent itself, after ThemeService has re-read the stored
        // theme.
        MainActivity main = open(MainActivity.class, restart);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // The contrast setting is checked through the decor view's layer type, which must be
        // hardware.
        assertEquals(View.LAYER_TYPE_HARDWARE, main.getWindow().getDecorView().getLayerType());

        // The night switch shows as checked on reopening because the value was persisted, not held
        // on the old screen.
        s = openSettings();
        assertTrue(((Switch) s.findViewById(R.id.btnNightMode)).isChecked());
        ((Switch) s.findViewById(R.id.btnNightMode)).performClick();
        ((Switch) s.findViewById(R.id.btnContrastMode)).performClick();
        close();
        opened.clear();
        // Re-reading the theme after both switches are turned off must give MODE_NIGHT_NO.
        ThemeService.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    /** Blocks the process exit that follows the restart, so the test JVM lives on. */
    private static final class NoExit extends SecurityManager {
        /**
         * A no-op, so every permission check other than exit passes and the runtime can keep
         * working with this manager installed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Refuses every exit and puts the status in the message.
            throw new SecurityException("exit " + status);
        }
    }

    /** A picked colour is stored and paints the screens; Copy on the random-colour card gives the card's colours. */
    @Test
    public void pickedBackgroundColourIsStoredAndPaintsTheScreens() {
        publish(Map.of());
        SettingActivity s = openSettings();
        s.findViewById(R.id.layoutBackgroundSetting).performClick();
        BackgroundSettingActivity bg = open(BackgroundSettingActivity.class,
                TestApp.startedScreen(BackgroundSettingActivity.class));
        RecyclerView colours = bg.findViewById(R.id.recyclerViewColor);
        // Waits until the colour list has bound a holder at position 2, which is the entry picked
        // later.
        TestApp.until(() -> colours.findViewHolderForAdapterPosition(2) != null, 5000);
        bg.currentRandomCardViewColor.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the Copy item, as the shadow gives the listener
        // without a real tap on the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnCopy));
        String copied = ((ClipboardManager) bg.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // Each gradient colour of the card must appear in the copied text as eight uppercase hex
        // digits with alpha first; for example, 0xFF336699 appears as "#FF336699".
        for (int card : ((GradientDrawable) bg.currentRandomCardViewColor.getBackground()).getColors()) {
            assertTrue(copied, copied.contains(String.format("#%08X", card)));
        }
        colours.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.viewColor).performClick();
        TestApp.run(500);
        bg.findViewById(R.id.btnClose).performClick();
        // The choice is saved after the close button, not on the tap, so the test waits for both
        // the colour type and the stored index "2".
        TestApp.until(() -> background().getBackgroundType() == BackgroundType.color
                && "2".equals(state("LAST_COLOR_SETTING_SELECTED_IDX")), 5000);
        BackgroundSetting saved = background();
        assertEquals(BackgroundSettingActivity.colorList.get(2).getColor1(), saved.getColor1().intValue());

        s = openSettings();
        View background = s.findViewById(R.id.layoutBackground);
        assertEquals(View.VISIBLE, background.getVisibility());
        // The settings screen paints the saved colour as the first colour of its background
        // gradient.
        assertEquals(saved.getColor1().intValue(), ((GradientDrawable) background.getBackground()).getColors()[0]);
    }

    @Test
    public void typedColourCodeIsAppliedAndABadCodeIsRefused() {
        // Opened directly, with no config published, because only the colour dialog is exercised.
        BackgroundSettingActivity bg = open(BackgroundSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BackgroundSettingActivity.class));
        TestApp.run(500);
        bg.findViewById(R.id.layoutWallpaperColorAdd).performClick();
        TestApp.until(() -> bg.getSupportFragmentManager().findFragmentByTag("inputColorHexDialog") != null, 5000);
        View dialog = ((DialogFragment) bg.getSupportFragmentManager().findFragmentByTag("inputColorHexDialog")).getView();
        View send = dialog.findViewById(R.id.layoutSend);
        EditText code = ((TextInputLayout) dialog.findViewById(R.id.txtColorHex)).getEditText();
        // Send stays disabled until something is typed.
        assertFalse(send.isEnabled());
        // A code that is too short is refused with a toast and nothing is stored.
        code.setText("#12");
        send.performClick();
        TestApp.until(() -> "Invalid colour code".equals(ShadowToast.getTextOfLatestToast()), 5000);
        code.setText("#336699");
        send.performClick();
        // A six-digit code is stored with full alpha, so "#336699" becomes 0xFF336699, as a single
        // colour rather than a gradient. It is also placed at the head of the colour list.
        TestApp.until(() -> background().getColor1() == 0xFF336699 && !background().isColorGradient(), 5000);
        assertEquals(0xFF336699, BackgroundSettingActivity.colorList.get(0).getColor1());
    }

    @Test
    public void privacySwitchStopsSharingSearchKeywords() {
        publish(Map.of());
        SettingActivity s = openSettings();
        s.findViewById(R.id.layoutPrivacySetting).performClick();
        PrivacySettingActivity p = open(PrivacySettingActivity.class, TestApp.startedScreen(PrivacySettingActivity.class));
        Switch share = p.findViewById(R.id.btnEnableSharingSearchKeyword);
        // Keyword sharing is on by default.
        assertTrue(share.isChecked());
        share.performClick();
        // The switch updates both the stored string and the value HomeSettingService reports.
        assertEquals("false", state("HOME_SETTING_SHARING_SEARCH_KEYWORD"));
        assertFalse(HomeSettingService.getEnableSharingSearchKeyword());
    }

    @Test
    public void homeLayoutSwitchHidesTheSectionOnHome() {
        publish(Map.of());
        SettingActivity s = openSettings();
        s.findViewById(R.id.layoutHomeSetting).performClick();
        HomeSettingActivity h = open(HomeSettingActivity.class, TestApp.startedScreen(HomeSettingActivity.class));
        ((Switch) h.findViewById(R.id.btnEnableHome1)).performClick();
        assertEquals("false", state("HOME_SETTING_HOME_1"));
        // Main is rebuilt so the home tab lays itself out from the new stored setting.
        MainActivity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        TestApp.run(1000);
        // Only the section tied to the HOME_1 switch is hidden; the other section stays visible.
        assertEquals(View.GONE, main.findViewById(R.id.layoutVanHocNuocNgoaiParent).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutNgonTinhParent).getVisibility());
        ((Switch) h.findViewById(R.id.btnEnableHome1)).performClick();
    }

    @Test
    public void languageChoiceIsStoredAndTextsFollowIt() {
        publish(Map.of());
        SettingActivity s = openSettings();
        s.findViewById(R.id.layoutLanguage).performClick();
        SettingLanguageActivity l = open(SettingLanguageActivity.class, TestApp.startedScreen(SettingLanguageActivity.class));
        // Picking Vietnamese stores "vi", switches the strings LangUtils resolves, and sets
        // AppCompat's application locale.
        l.findViewById(R.id.btnLangVi).performClick();
        assertEquals("vi", state("SETTING_LANGUAGE"));
        assertEquals("Cài đặt", new LangUtils(null).getStringResourceByName("title_setting"));
        assertEquals("vi", AppCompatDelegate.getApplicationLocales().get(0).getLanguage());
        l = open(SettingLanguageActivity.class, new Intent(l, SettingLanguageActivity.class));
        l.findViewById(R.id.btnLangEn).performClick();
        assertEquals("en", state("SETTING_LANGUAGE"));
    }

    @Test
    public void rateRowAndNewVersionBannerOpenTheStorePage() {
        // The review map lists 1.0.9 and 1.0.10. The banner must name 1.0.10, which needs a
        // part-by-part numeric compare, because as plain strings "1.0.9" sorts above "1.0.10".
        publish(Map.of("1.0.0", false, "1.0.9", false, "1.0.10", false), "SETTING_ENABLE_REVIEW", true);
        SettingActivity s = openSettings();
        TestApp.until(() -> shown(s, R.id.layoutNewVersion), 5000);
        assertTrue(TestApp.texts(s).toString(), TestApp.texts(s).toString().contains("1.0.10"));
        s.findViewById(R.id.layoutNewVersion).performClick();
        String store = "https://play.google.com/store/apps/details?id=com.nortazo.mango";
        // The banner opens the store page as a VIEW intent with that prefix.
        assertNotNull(startedView(store));
        // no Play Store here: the in-app review request fails and the app says so
        s.findViewById(R.id.layoutReview).performClick();
        // Without a store to answer, the review row ends in an error toast.
        TestApp.until(() -> "Could not open the app store".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void shareRowOffersTheInviteLink() {
        publish(Map.of(), "SETTING_ENABLE_SHARE", true);
        SettingActivity s = openSettings();
        s.findViewById(R.id.layoutShare).performClick();
        // The share row fires a chooser, and the actual text intent rides in its EXTRA_INTENT.
        Intent chooser = TestApp.started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://mango.nortazo.com/invite"));
    }

    @Test
    public void requestBookNeedsSignInThenIsSentListedAndWithdrawn() {
        publish(Map.of(), "SETTING_ENABLE_REQUEST", true);
        SettingActivity s = openSettings();
        s.findViewById(R.id.layoutRequest).performClick();
        // While signed out, the request row sends the user to the login screen instead.
        assertNotNull(TestApp.startedScreen(LoginActivity.class));

        TestApp.signIn(EMAIL);
        s.findViewById(R.id.layoutRequest).performClick();
        RequestBookActivity r = open(RequestBookActivity.class, TestApp.startedScreen(RequestBookActivity.class));
        View send = r.findViewById(R.id.layoutSend);
        assertFalse(send.isEnabled());
        EditText input = ((TextInputLayout) r.findViewById(R.id.txtInputRequest)).getEditText();
        // The text is padded with spaces. The stored content and the listed row must both be the
        // trimmed text.
        input.setText("  Dế Mèn phiêu lưu ký - Tô Hoài ");
        send.performClick();
        // The input is cleared once the send completes, so an empty field marks when the request
        // was saved.
        TestApp.until(() -> input.getText().length() == 0, 5000);
        assertTrue(TestApp.texts(r).contains("Dế Mèn phiêu lưu ký - Tô Hoài"));
        // The request is stored in the error_report collection with its content and the signed-in
        // user's id.
        Map<String, Object> doc = reports().get(0);
        assertEquals("Dế Mèn phiêu lưu ký - Tô Hoài", doc.get("content"));
        assertEquals(FirebaseAuth.getInstance().getUid(), ((Map<?, ?>) doc.get("user")).get("id"));

        // A fresh request screen must load the saved request from storage.
        RequestBookActivity again = open(RequestBookActivity.class, new Intent(r, RequestBookActivity.class));
        TestApp.until(() -> TestApp.texts(again).contains("Dế Mèn phiêu lưu ký - Tô Hoài"), 5000);
        RecyclerView list = again.findViewById(R.id.recyclerView);
        // Deleting asks for confirmation, and the dialog's positive button confirms it.
        list.getChildAt(0).findViewById(R.id.layoutDelete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete, the empty-state view shows, the collection is empty and the cached
        // history key is removed.
        TestApp.until(() -> again.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE, 5000);
        assertTrue(reports().isEmpty());
        TestApp.until(() -> state("LAST_ERROR_REPORT_HISTORY") == null, 5000);
    }

    private static List<Map<String, Object>> reports() {
        return TestApp.docs("error_report");
    }

    @Test
    public void guideRowOpensTheGuide() {
        publish(Map.of(), "SETTING_ENABLE_GUIDE", true);
        SettingActivity s = openSettings();
        s.findViewById(R.id.layoutGuide).performClick();
        HomeGuideActivity g = open(HomeGuideActivity.class, TestApp.startedScreen(HomeGuideActivity.class));
        assertTrue(TestApp.texts(g).contains("User guide"));
    }

    @Test
    public void policyAndTermsRowsOpenTheirPages() {
        publish(Map.of(), "SETTING_ENABLE_POLICY", true, "SETTING_ENABLE_POLICY_URL", "https://mango.example/policy",
                "SETTING_ENABLE_TERMS_OF_USE", true, "SETTING_TERMS_OF_USE_URL", "https://mango.example/terms");
        SettingActivity s = openSettings();
        s.findViewById(R.id.layoutPolicy).performClick();
        Intent policy = TestApp.startedScreen(WebViewActivity.class);
        // The policy row passes the published URL to WebViewActivity in the "url" extra.
        assertEquals("https://mango.example/policy", policy.getStringExtra("url"));
        s.findViewById(R.id.layoutTermsOfUse).performClick();
        WebViewActivity w = open(WebViewActivity.class, TestApp.startedScreen(WebViewActivity.class));
        assertTrue(TestApp.texts(w).contains("https://mango.example/terms"));
    }

    @Test
    public void messengerButtonShowsOnceSignedInAndOpensTheChat() {
        publish(Map.of(), "SETTING_SUPPORT_FB_MESSENGER_ID", "mango.support");
        SettingActivity s = openSettings();
        // A published messenger id is not enough while signed out.
        assertFalse(shown(s, R.id.btnFbMessenger));
        TestApp.signIn(EMAIL);
        // Reopened so the screen reads the new sign-in state.
        s = openSettings();
        assertTrue(shown(s, R.id.btnFbMessenger));
        s.findViewById(R.id.btnFbMessenger).performClick();
        // The button opens the messaging deep link that ends in the published id.
        assertNotNull(startedView("fb://messaging/mango.support"));
    }
}
