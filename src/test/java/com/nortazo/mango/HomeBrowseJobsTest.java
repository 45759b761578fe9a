/*
 * Robolectric tests open MainActivity's home tab and check its feed rows and highlight carousel,
 * the continue-reading row and pushed suggestions, the category grids, the more sheet, quick view,
 * and the buttons and ad slots driven by remote config. seed writes remote config and the
 * Firestore and Realm data only once for the whole class, guarded by the static seeded flag. Each
 * test then starts its own MainActivity through home() and records every controller in started, so
 * close can destroy them and reset the event bus. Tests run in name order, so
 * zReviewModeHidesGatedEntries runs last. It publishes a different config and restores the plain
 * one in finally.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortazo.mango.model.RealmReadingBook;
import com.nortazo.mango.repository.ReadingBookRepository;
import com.nortazo.mango.repository.SuggestionBookRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.MyFirebaseMessagingHandler;
import com.nortazo.mango.ui.activity.bookdetail.BookQuickViewBottomDialog;
import com.nortazo.mango.ui.home.HomeFragment;
import com.nortazo.mango.ui.home.all.AllFragment;
import com.nortazo.mango.ui.home.all.ShowMoreMenuBottomDialog;
import com.nortazo.mango.ui.home.category.vhnn.CategoryVhnnFragment;
import com.nortazo.mango.ui.home.category.vhtn.CategoryVhtnFragment;
import com.nortazo.mango.utils.AppUtils;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home tab, run from MainActivity as a user does. The feed
 * keeps its rows in static lists and caches, so every test sees the one world put in once.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeBrowseJobsTest {

    /**
     * Shared remote config JSON: the TikTok support id that the tiktok test expects in its URL,
     * and the switch that opens ad slot 1.
     */
    private static final String COMMON = "{\"SETTING_SUPPORT_TIKTOK_ID\":\"@mango.help\",\"SETTING_SHOW_ADS_HOME1\":true}";
    /**
     * The flag is static because JUnit creates a new instance for each test; a field on the
     * instance would make every test seed again.
     */
    private static boolean seeded;
    /**
     * Controllers started by a test, so close can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Pairs alternating arguments into a map, e.g. doc("id", "k1", "weight", 1) gives {id=k1,
     * weight=1}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a key
     * that is not a String throws ClassCastException.
     */
    static Map<String, Object> doc(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * The category id goes both into all_category_ids and into the category map, whose name is
     * "Cat " plus the id.
     */
    static Map<String, Object> book(String id, String name, String type, long time, long stars, String category) {
        return doc("id", id, "name", name, "book_type", type, "time", time, "lang", "vi",
                "all_category_ids", Arrays.asList(category), "category", doc("id", category, "name", "Cat " + category),
                "statistic", doc("favorite_count", stars));
    }

    static Map<String, String> config(String commonConfig, String filterCopyright) {
        Map<String, String> rc = new HashMap<>();
        rc.put("common_config", commonConfig);
        rc.put("filter_copyright_condition", filterCopyright);
        return rc;
    }

    @Before
    public void seed() {
        // Runs before each test but does work only on the first call.
        if (seeded) {
            return;
        }
        seeded = true;
        FirebaseRemoteConfig.getInstance().publish(config(COMMON, "[]"));
        // The wait for ConfigCacheService to hold the ads switch makes sure the first home screen
        // starts with the config loaded.
        TestApp.until(() -> ConfigCacheService.hasSettingKey("SETTING_SHOW_ADS_HOME1"), 5000);
        // h1 is placed in the first id of AllFragment.CATEGORY_TRUYENNGAN, and homeFeed expects it
        // in the Truyen row.
        TestApp.putDoc("book", "h1", book("h1", "Dat Rung", "epub", 100, 9, AllFragment.CATEGORY_TRUYENNGAN.get(0)));
        TestApp.putDoc("book", "s1", book("s1", "Mua Ha", "story_epub", 300, 4, "romance"));
        TestApp.putDoc("book", "r1", book("r1", "Nho Lai", "epub", 200, 1, "memoir"));
        TestApp.putDoc("book", "g1", book("g1", "Goi Y", "epub", 50, 0, "memoir"));
        TestApp.putDoc("book_highlight", "hl1", doc("id", "hl1", "bookId", "h1", "time", 2));
        // hl2 points at a book id with no document, so the carousel must show only hl1's book.
        TestApp.putDoc("book_highlight", "hl2", doc("id", "hl2", "bookId", "gone", "time", 1));
        // One child category sits under each literature parent; categoryGrids checks that each one
        // shows only under its own tab.
        TestApp.putDoc("category", "vt1", doc("id", "vt1", "name", "Tho Moi", "parent_id", CategoryVhtnFragment.PARENT_ID, "weight", 1));
        TestApp.putDoc("category", "vn1", doc("id", "vn1", "name", "Van Phap", "parent_id", CategoryVhnnFragment.PARENT_ID, "weight", 1));
        // k1 lists s1 before h1, the order collectionBooks expects on the collection screen.
        TestApp.putDoc("collection", "k1", doc("id", "k1", "name", "Sach Tet", "weight", 1,
                "collectionBooks", Arrays.asList(doc("bookId", "s1"), doc("bookId", "h1"))));
        // Saving r1 to the reading repository is what places Nho Lai in the continue-reading row.
        RealmReadingBook reading = new RealmReadingBook();
        reading.setId("r1");
        new ReadingBookRepository(RuntimeEnvironment.getApplication()).save(reading);
    }

    static List<String> rowTexts(Activity activity, int id) {
        return TestApp.texts(activity.findViewById(id));
    }

    static int count(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // A missing list counts as 0. getAdapter is called without a null check once the list
        // exists.
        return list == null ? 0 : list.getAdapter().getItemCount();
    }

    static Intent tap(View view) {
        // TestApp.nextStarted is called until it returns null, so an older launch is not mistaken
        // for this click's.
        while (TestApp.nextStarted() != null) {
        }
        view.performClick();
        return TestApp.started(i -> true);
    }

    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a fragment of the requested type whose Dialog exists counts; otherwise the
            // method returns null.
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    @After
    public void close() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
        TestApp.resetEventBus();
    }

    private MainActivity home() {
        ActivityController<MainActivity> controller = TestApp.startMain();
        started.add(controller);
        MainActivity main = controller.get();
        // home() returns only after the Today row has at least 4 items, waiting up to 10 seconds;
        // four books are seeded: h1, s1, r1 and g1.
        TestApp.until(() -> count(main, R.id.recyclerViewToday) >= 4, 10000);
        return main;
    }

    /** The carousel shows highlighted books that exist; each row holds its own query's books. */
    @Test
    public void homeFeed() {
        MainActivity main = home();
        TestApp.until(() -> rowTexts(main, R.id.recyclerViewNgonTinh).contains("Mua Ha"), 5000);
        ViewPager2 highlight = main.findViewById(R.id.highlightContainer);
        // Two highlights are seeded, but hl2's book is missing, so the carousel adapter holds a
        // single page.
        assertEquals(1, highlight.getAdapter().getItemCount());
        assertTrue(TestApp.texts(highlight).contains("Dat Rung"));
        assertEquals(Arrays.asList("Mua Ha"), rowTexts(main, R.id.recyclerViewNgonTinh));
        assertTrue(rowTexts(main, R.id.recyclerViewTruyen).contains("Dat Rung"));
        assertFalse(rowTexts(main, R.id.recyclerViewTruyen).contains("Mua Ha"));
    }

    /** A book from the reading history shows in the continue-reading row. */
    @Test
    public void continueReading() {
        MainActivity main = home();
        TestApp.until(() -> main.findViewById(R.id.layoutContinuousReadingParent).isShown(), 5000);
        assertEquals(Arrays.asList("Nho Lai"), rowTexts(main, R.id.recyclerViewContinuousReading));
    }

    /** A pushed book is kept as a suggestion and goes in front of the Today row, although it is the oldest. */
    @Test
    public void suggestionFirstInToday() {
        MainActivity main = home();
        // The count is read before the push, so the wait looks for exactly one more row. g1 has
        // time 50, the lowest of the seeded books, yet it must come first.
        int before = count(main, R.id.recyclerViewToday);
        Bundle push = new Bundle();
        push.putString(MyFirebaseMessagingHandler.BOOK_ID, "g1");
        MyFirebaseMessagingHandler.getInstance().onMessageReceived(main, push);
        TestApp.until(() -> count(main, R.id.recyclerViewToday) == before + 1, 5000);
        TestApp.run(300);
        assertEquals("Goi Y", title(firstBook(main)));
        // The repository's first stored row must be g1, which shows the suggestion was saved as
        // well as shown.
        assertEquals("g1", new SuggestionBookRepository(main).getAll(0, 5, 0).getRows().get(0).getId());
        TestApp.startedScreen(BookDetailActivity.class);
    }

    /** The literature tabs list the child categories of their parent; a tile opens its books. */
    @Test
    public void categoryGrids() {
        MainActivity main = home();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Tab 3 shows the child category of the VHNN parent and tab 2 that of the VHTN parent;
        // after switching to tab 2, Van Phap must no longer be found.
        tabs.getTabAt(3).select();
        TestApp.until(() -> TestApp.viewWithText(main.getWindow().getDecorView(), "Van Phap") != null, 5000);
        tabs.getTabAt(2).select();
        TestApp.until(() -> TestApp.viewWithText(main.getWindow().getDecorView(), "Tho Moi") != null, 5000);
        assertTrue(TestApp.viewWithText(main.getWindow().getDecorView(), "Van Phap") == null);
        // The tile is the text view's parent. Its intent asks BookRelatedActivity for a CATEGORY
        // relation whose id is a JSON array holding vt1.
        Intent intent = tap((View) TestApp.viewWithText(main.getWindow().getDecorView(), "Tho Moi").getParent());
        assertEquals(BookRelatedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("CATEGORY", intent.getStringExtra("relatedType"));
        assertEquals("[\"vt1\"]", intent.getStringExtra("relatedId"));
        // Tab 0 is selected again, so the home tab is on its first page for the tests that follow.
        tabs.getTabAt(0).select();
    }

    private static View firstBook(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.recyclerViewToday)).getChildAt(0).findViewById(R.id.layoutBook);
    }

    private static String title(View item) {
        return ((TextView) item.findViewById(R.id.txtTitle)).getText().toString();
    }

    private static View moreSheet(MainActivity main, String text) {
        main.findViewById(R.id.layoutNavShowMore).performClick();
        // The one-element array lets the lambda pass out the sheet's view; each poll fetches the
        // dialog again until its view contains the text.
        View[] sheet = new View[1];
        TestApp.until(() -> dialog(main, ShowMoreMenuBottomDialog.class) != null
                && TestApp.viewWithText(sheet[0] = dialog(main, ShowMoreMenuBottomDialog.class).getView(), text) != null, 5000);
        return sheet[0];
    }

    private static void homeSetting(int switchId, boolean on) {
        // The switch is set through HomeSettingActivity itself, and the activity is then
        // destroyed; homeSettingHidesSection relies on the setting still holding when home() runs
        // afterwards.
        ActivityController<HomeSettingActivity> settings = TestApp.start(HomeSettingActivity.class, new Intent());
        ((Switch) settings.get().findViewById(switchId)).setChecked(on);
        settings.pause().stop().destroy();
    }

    /** A collection in the more sheet opens its books in the collection's order. */
    @Test
    public void collectionBooks() {
        MainActivity main = home();
        View sheet = moreSheet(main, "Sach Tet");
        Intent intent = tap((View) TestApp.viewWithText(sheet, "Sach Tet").getParent());
        ActivityController<BookCollectionActivity> screen = TestApp.start(BookCollectionActivity.class, intent);
        started.add(screen);
        TestApp.until(() -> TestApp.texts(screen.get()).contains("Dat Rung"), 5000);
        List<String> texts = TestApp.texts(screen.get());
        assertTrue(texts.contains("Sach Tet"));
        // Mua Ha, from s1, must come before Dat Rung, from h1, in the same order as k1's
        // collectionBooks.
        assertTrue(texts.indexOf("Mua Ha") < texts.indexOf("Dat Rung"));
    }

    /** With quick view off a book opens its detail; switched on, the sheet shows first and opens it. */
    @Test
    public void quickView() {
        MainActivity main = home();
        String name = title(firstBook(main));
        // With quick view off, the tap starts BookDetailActivity directly; its bookId is kept to
        // compare with the one the sheet opens.
        Intent direct = tap(firstBook(main));
        assertEquals(BookDetailActivity.class.getName(), direct.getComponent().getClassName());
        homeSetting(R.id.btnEnableQuickView, true);
        try {
            firstBook(main).performClick();
            TestApp.until(() -> dialog(main, BookQuickViewBottomDialog.class) != null, 5000);
            View sheet = dialog(main, BookQuickViewBottomDialog.class).getView();
            assertTrue(TestApp.texts(sheet).contains(name));
            Intent detail = tap(sheet.findViewById(R.id.layoutDetail));
            assertEquals(direct.getStringExtra("bookId"), detail.getStringExtra("bookId"));

            // rotated, the system rebuilds an open sheet without its book: it closes
            firstBook(main).performClick();
            TestApp.until(() -> dialog(main, BookQuickViewBottomDialog.class) != null, 5000);
            // The last controller in started is the one home() added; recreate yields a new
            // MainActivity, and that is the one checked for the sheet.
            MainActivity rebuilt = (MainActivity) started.get(started.size() - 1).recreate().get();
            TestApp.run(1000);
            assertNull(dialog(rebuilt, BookQuickViewBottomDialog.class));
        } finally {
            // Quick view is turned off in finally, so it is off again even when an assertion fails
            // and later tests start with it disabled.
            homeSetting(R.id.btnEnableQuickView, false);
        }
    }

    /** The more sheet closes and switches home to a literature tab. */
    @Test
    public void showMoreMenu() {
        MainActivity main = home();
        View sheet = moreSheet(main, "Sach Tet");
        // The sheet's VHNN entry must close the sheet and select HomeFragment.TAB_VHNN, which the
        // test sees when Van Phap appears.
        sheet.findViewById(R.id.layoutNavVhnn).performClick();
        TabLayout tabs = HomeFragment.getInstance().getView().findViewById(R.id.tabLayout);
        TestApp.until(() -> tabs.getSelectedTabPosition() == HomeFragment.TAB_VHNN
                && TestApp.viewWithText(main.getWindow().getDecorView(), "Van Phap") != null, 5000);
        assertTrue(dialog(main, ShowMoreMenuBottomDialog.class) == null);
        tabs.getTabAt(0).select();
    }

    /** The chatbot button opens the chatbot screen on its cached engine. */
    @Test
    public void chatbot() {
        MainActivity main = home();
        View button = main.findViewById(R.id.btnChatbot);
        // The button gets its click listener some time after start, so the test waits up to 8
        // seconds for it before tapping.
        TestApp.until(button::hasOnClickListeners, 8000);
        assertTrue(button.isShown());
        Intent intent = tap(button);
        assertEquals(FlutterActivity.class.getName(), intent.getComponent().getClassName());
        // The intent names FlutterActivity with a cached engine id rather than asking it to build
        // a new engine.
        assertEquals("chatbot_flutter_engine_id", intent.getStringExtra(FlutterActivity.EXTRA_CACHED_ENGINE_ID));
    }

    /** The TikTok button opens the support profile named in remote config. */
    @Test
    public void tiktok() {
        MainActivity main = home();
        View button = main.findViewById(R.id.btnTiktok);
        TestApp.until(button::hasOnClickListeners, 3000);
        assertTrue(button.isShown());
        Intent intent = tap(button);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The expected profile URL ends with the SETTING_SUPPORT_TIKTOK_ID value from COMMON.
        assertEquals("https://www.tiktok.com/@mango.help", intent.getDataString());
    }

    /** An ad slot opens for a user without a plan when its remote switch is on; a slot switched off stays closed. */
    @Test
    public void adSlotFollowsRemoteSwitch() {
        MainActivity main = home();
        // Slot 1's container shows because COMMON sets SETTING_SHOW_ADS_HOME1 to true; COMMON has
        // no switch for slot 2, which stays hidden.
        TestApp.until(() -> ((View) main.findViewById(R.id.adViewContainer1).getParent()).isShown(), 3000);
        assertFalse(((View) main.findViewById(R.id.adViewContainer2).getParent()).isShown());
    }

    /** A section switched off in the home settings is hidden; the others stay. */
    @Test
    public void homeSettingHidesSection() {
        // The section is turned off before home() runs, so the screen is built with the Ngon Tinh
        // section hidden while Truyen still shows.
        homeSetting(R.id.btnEnableHome2, false);
        try {
            MainActivity main = home();
            assertFalse(main.findViewById(R.id.layoutNgonTinhParent).isShown());
            assertTrue(main.findViewById(R.id.layoutTruyenParent).isShown());
        } finally {
            homeSetting(R.id.btnEnableHome2, true);
        }
    }

    /** Review mode hides the shortcuts, the more menu, the extend link, the ad slots, the buttons and the category filter. */
    @Test
    public void zReviewModeHidesGatedEntries() {
        FirebaseRemoteConfig.getInstance().publish(config(COMMON, "[{\"appVersion\":\"" + AppUtils.getVersion() + "\",\"filterEnable\":true}]"));
        TestApp.until(() -> ConfigCacheService.isFilterCopyright(AppUtils.getVersion()), 5000);
        try {
            ActivityController<MainActivity> controller = TestApp.startMain();
            started.add(controller);
            MainActivity main = controller.get();
            // MainActivity is started without home(), and the test gives it a fixed 5500 ms run
            // before the checks.
            TestApp.run(5500);
            for (int id : new int[]{R.id.layoutNavReels, R.id.layoutNavSachNoi, R.id.layoutNavCongDong, R.id.layoutNavDanhNgon,
                    R.id.layoutNavHocTiengAnh, R.id.layoutNavSongNgu, R.id.layoutNavShowMore, R.id.layoutShowExtend,
                    R.id.btnTiktok, R.id.btnVip, R.id.btnChatbot}) {
                // The resource entry name is the assertion message, so a failure names the view
                // that is still shown.
                assertFalse(main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
            }
            assertTrue(main.findViewById(R.id.layoutNavSach).isShown());
            assertFalse(((View) main.findViewById(R.id.adViewContainer1).getParent()).isShown());
            // layoutNavSach is the one shortcut still shown; its tap opens BookRelatedActivity,
            // where the category filter must be hidden as well.
            ActivityController<BookRelatedActivity> books = TestApp.start(BookRelatedActivity.class, tap(main.findViewById(R.id.layoutNavSach)));
            started.add(books);
            assertFalse(books.get().findViewById(R.id.layoutFilter).isShown());
        } finally {
            // The empty filter list is published again, and the test waits until filtering is off,
            // so later tests and classes see the plain config.
            FirebaseRemoteConfig.getInstance().publish(config(COMMON, "[]"));
            TestApp.until(() -> !ConfigCacheService.isFilterCopyright(AppUtils.getVersion()), 5000);
        }
    }
}
