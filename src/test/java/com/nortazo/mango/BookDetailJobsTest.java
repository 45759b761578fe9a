/*
 * Robolectric tests of the book detail screen and the sheets, menus and dialogs it opens. Each
 * test stores a book document built by book(), then opens it as a link delivered to the main
 * screen. It then acts through views and popup menus and checks window texts, toasts, started
 * intents and stored documents. start() stacks each new screen on the last one and stops the one
 * below, recording it in stopped. close() destroys every screen after the test, pausing and
 * stopping only those not yet stopped.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.PopupMenu;

import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortazo.mango.repository.FavouriteCategoryRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every test runs on a fixed 400 by 800 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class BookDetailJobsTest {

    /**
     * The main screen, which receives the link intents in open().
     */
    private ActivityController<MainActivity> main;
    /**
     * Every controller this test started, in order. The last one is the top screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Controllers already paused and stopped, so that neither start() nor close() stops them a
     * second time.
     */
    private final Set<ActivityController<?>> stopped = new HashSet<>();

    @Before
    public void start() {
        main = TestApp.startMain();
        screens.add(main);
    }

    /** Closes this test's screens, so they leave the event bus as they would when left. */
    @After
    public void close() {
        // Screens in stopped are only destroyed, and the others are paused and stopped first. A
        // RuntimeException from a screen that already closed during the test is ignored.
        for (ActivityController<?> screen : screens) {
            try {
                (stopped.contains(screen) ? screen : screen.pause().stop()).destroy();
            } catch (RuntimeException ignored) {
                // already closed
            }
        }
    }

    /** Starts a screen over the last one, which stops as it does on a device. */
    private <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        // The screen below is stopped at most once, because Set.add returns false for one already
        // recorded.
        ActivityController<?> below = screens.get(screens.size() - 1);
        if (stopped.add(below)) {
            below.pause().stop();
        }
        ActivityController<T> controller = TestApp.start(screen, intent);
        screens.add(controller);
        return controller.get();
    }

    private static Map<String, Object> book(String id, String name) {
        // The description is HTML that the tests expect as plain "Chú Dế Mèn phiêu lưu.".
        // Category, cover and file ids derive from the book id: "b20" gives category "cat-b20" and
        // a cover URL ending in "b20.jpg". The counters are 7 favourites and 12 downloads, and the
        // file size is 100 bytes, shown as "100 B".
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("description", "<p>Chú Dế Mèn <b>phiêu lưu</b>.</p>");
        m.put("author", new HashMap<>(Map.of("id", "a1", "name", "Tô Hoài", "description", "Nhà văn")));
        m.put("category", new HashMap<>(Map.of("id", "cat-" + id, "name", "Thiếu nhi")));
        m.put("cover", new HashMap<>(Map.of("id", "c" + id, "url", "https://img.test/" + id + ".jpg")));
        m.put("book_type", "epub");
        m.put("lang", "vi");
        m.put("time", 1000L);
        m.put("statistic", new HashMap<>(Map.of("favorite_count", 7L, "download_count", 12L)));
        m.put("book_file", new HashMap<>(Map.of("id", "f" + id, "ext", "epub", "size", 100L)));
        return m;
    }

    /** Opens a book's detail as a tapped link /books/<id> does. */
    private BookDetailActivity open(String id) {
        // Empties the started queue, letting the looper run 50 ms between takes, so the next
        // started intent taken below comes from the link.
        while (TestApp.nextStarted() != null) {
            TestApp.run(50);
        }
        // The link arrives as an ACTION_VIEW intent on the main screen, and the detail screen is
        // then started from the intent it produces.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mango.nortazo.com/books/" + id)));
        return start(BookDetailActivity.class, TestApp.started(i -> true));
    }

    private static int favourites(String bookId) {
        // Counts the favourite documents for the book in user_favourite, across all users.
        return FirebaseFirestore.getInstance().collection("user_favourite").whereEqualTo("bookId", bookId)
                .get().getResult().getDocuments().size();
    }

    /** Texts of every window on screen: screens, dialogs, popups. */
    private static List<String> windowTexts() {
        List<String> out = new ArrayList<>();
        // Dialogs, popups and bottom sheets sit in their own windows. Walking every root view
        // finds their texts too, not only the activity's.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            out.addAll(TestApp.texts(wm.getRootView(name)));
        }
        return out;
    }

    static void pick(int itemId) {
        // Calls the latest popup's listener with the item, then runs the looper for 300 ms.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        TestApp.run(300);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void publish(String commonConfig, boolean reviewMode) {
        // A filter_copyright_condition rule for the current app version with filterEnable true
        // turns review mode on, and "[]" turns it off. The helper waits until ConfigCacheService
        // reports the requested mode, then runs 500 ms more.
        FirebaseRemoteConfig.getInstance().publish(Map.of("common_config", commonConfig, "filter_copyright_condition",
                reviewMode ? "[{\"appVersion\":\"" + AppUtils.getVersion() + "\",\"filterEnable\":true}]" : "[]"));
        TestApp.until(() -> ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) == reviewMode, 5000);
        TestApp.run(500);
    }

    /** A link to a book opens its detail with cover data, counts, categories and description. */
    @Test
    public void openBookFromLink() {
        TestApp.putDoc("book", "b20", book("b20", "Dế Mèn phiêu lưu ký"));
        BookDetailActivity detail = open("b20");
        // The detail shows the name, the author, both counters, the category and the description
        // as plain text.
        assertTrue(TestApp.texts(detail).containsAll(List.of("Dế Mèn phiêu lưu ký", "Tô Hoài", "7", "12",
                "Thiếu nhi", "Chú Dế Mèn phiêu lưu.")));
        // Opening the book records its category in FavouriteCategoryRepository.
        assertTrue(new FavouriteCategoryRepository(detail).isExists("cat-b20"));
    }

    /** A book the backend marks blocked shows the error and closes itself after five seconds. */
    @Test
    public void blockedBookClosesItself() {
        Map<String, Object> blocked = book("b20b", "Sách bị chặn");
        blocked.put("blocked", true);
        TestApp.putDoc("book", "b20b", blocked);
        BookDetailActivity detail = open("b20b");
        assertEquals(str(R.string.title_error_book_is_blocked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The error dialog is shown at once, but the screen only finishes after 5 s of looper
        // time.
        assertFalse(detail.isFinishing());
        TestApp.run(5000);
        assertTrue(detail.isFinishing());
    }

    /** More info sheet, title copy, description copy and translate (with and without a translate app). */
    @Test
    public void moreInfoCopyAndTranslate() {
        // Clicking the title shows this name in full, followed by the alternate name in brackets
        // on its own line.
        String name = "Dế Mèn phiêu lưu ký, tập truyện dài về những chuyến đi của chú dế qua đồng cỏ, đầm lầy và núi cao";
        Map<String, Object> b = book("b21", name);
        b.put("altName", "Diary of a Cricket");
        TestApp.putDoc("book", "b21", b);
        BookDetailActivity detail = open("b21");
        detail.findViewById(R.id.layoutMoreInfo).performClick();
        TestApp.run(500);
        // The more-info sheet lists the alternate name, the language code, the file size and the
        // book id.
        assertTrue(windowTexts().containsAll(List.of("Diary of a Cricket", "vi", "100 B", "b21")));
        detail.findViewById(R.id.txtTitle).performClick();
        TestApp.run(300);
        assertTrue(windowTexts().contains(name + "\n(Diary of a Cricket)"));

        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        detail.findViewById(R.id.txtTitle).performLongClick();
        pick(R.id.btnCopy);
        assertEquals(name, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ViewPager2 pager = detail.findViewById(R.id.fragmentContainer);
        // The description view sits inside the ViewPager2 page. A long press there opens the copy
        // and translate menu.
        pager.findViewById(R.id.txtContent).performLongClick();
        TestApp.run(300);
        pick(R.id.btnCopy);
        assertEquals("Chú Dế Mèn phiêu lưu.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // No activity handles ACTION_PROCESS_TEXT yet, so translate only shows the not-found
        // toast.
        pick(R.id.btnTranslate);
        assertEquals(str(R.string.title_translate_not_found_app), ShadowToast.getTextOfLatestToast());

        // A translate activity is registered for ACTION_PROCESS_TEXT with text/plain. Translate
        // then starts it with the description as EXTRA_PROCESS_TEXT.
        ResolveInfo translate = new ResolveInfo();
        translate.activityInfo = new ActivityInfo();
        translate.activityInfo.packageName = "com.google.android.apps.translate";
        translate.activityInfo.name = "com.google.android.apps.translate.TranslateActivity";
        Intent processText = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(processText, translate);
        pick(R.id.btnTranslate);
        Intent sent = TestApp.started(i -> true);
        assertEquals("com.google.android.apps.translate", sent.getComponent().getPackageName());
        assertEquals("Chú Dế Mèn phiêu lưu.", sent.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    }

    /** Signed out: the heart asks to sign in and opens the sign-in screen; nothing is stored. */
    @Test
    public void favouriteNeedsSignIn() {
        // Signed out, the heart must store nothing and must send the user to LoginActivity.
        FirebaseAuth.getInstance().signOut();
        TestApp.putDoc("book", "b22a", book("b22a", "Sách A"));
        BookDetailActivity detail = open("b22a");
        detail.findViewById(R.id.btnFavourite).performClick();
        TestApp.run(300);
        assertEquals(LoginActivity.class.getName(), TestApp.started(i -> true).getComponent().getClassName());
        assertEquals(str(R.string.title_setting_signin_require), ShadowToast.getTextOfLatestToast());
        assertEquals(0, favourites("b22a"));
    }

    /** Favourite, unfavourite, favourite again; the star counters count once a day, no collection dialog without collections. */
    @Test
    public void favouriteAndUnfavourite() {
        TestApp.signIn("reader22@example.com");
        TestApp.putDoc("book", "b22", book("b22", "Sách B"));
        BookDetailActivity detail = open("b22");
        View heart = detail.findViewById(R.id.btnFavourite);
        heart.performClick();
        TestApp.run(1500);
        // One favourite document is stored, and the counter on screen goes from 7 to 8. The book's
        // favorite_count becomes 8, the top_lifetime document counts 1, and no collection dialog
        // opens because the user has no collections.
        assertEquals(1, favourites("b22"));
        assertTrue(TestApp.texts(detail).contains("8"));
        assertEquals(8L, ((Map<?, ?>) TestApp.getDoc("book", "b22").get("statistic")).get("favorite_count"));
        assertEquals(1L, ((Map<?, ?>) TestApp.getDoc("top_lifetime", "b22").get("statistic")).get("favorite_count"));
        assertEquals(str(R.string.title_book_favourite_added), ShadowToast.getTextOfLatestToast());
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("addBookCollectionDialog"));

        heart.performClick();
        TestApp.run(1500);
        assertEquals(0, favourites("b22"));
        assertEquals(str(R.string.title_book_favourite_deleted), ShadowToast.getTextOfLatestToast());

        // Favouriting again on the same day adds the document back but leaves favorite_count at 8.
        heart.performClick();
        TestApp.run(1500);
        assertEquals(1, favourites("b22"));
        assertEquals(8L, ((Map<?, ?>) TestApp.getDoc("book", "b22").get("statistic")).get("favorite_count"));
    }

    /** After a favourite the user's collections are offered; checking adds the book and its cover, unchecking removes them. */
    @Test
    public void addFavouritedBookToCollection() {
        TestApp.signIn("reader23@example.com");
        Map<String, Object> collection = new HashMap<>();
        collection.put("id", "col23");
        collection.put("name", "Đọc cùng con");
        collection.put("time", 5L);
        collection.put("covers", new ArrayList<>()); // a new collection has no cover yet
        // The collection belongs to the signed-in user, so the dialog offers it.
        collection.put("user", new HashMap<>(Map.of("id", FirebaseAuth.getInstance().getUid())));
        TestApp.putDoc("user_collection", "col23", collection);
        TestApp.putDoc("book", "b23", book("b23", "Sách C"));
        BookDetailActivity detail = open("b23");
        detail.findViewById(R.id.btnFavourite).performClick();
        TestApp.until(() -> windowTexts().contains("Đọc cùng con"), 5000);

        View check = TestApp.viewWithText(detail.getSupportFragmentManager().findFragmentByTag("addBookCollectionDialog")
                .getView(), "Đọc cùng con");
        check.performClick();
        TestApp.run(1000);
        // collectionBooks holds one {id, time} map. Its time is set at click time, so the expected
        // value is read back from the stored document.
        assertEquals(List.of(Map.of("id", "b23", "time", ((Map<?, ?>) ((List<?>) TestApp.getDoc("user_collection", "col23")
                .get("collectionBooks")).get(0)).get("time"))), TestApp.getDoc("user_collection", "col23").get("collectionBooks"));
        assertEquals(List.of("https://img.test/b23.jpg"), TestApp.getDoc("user_collection", "col23").get("covers"));

        check.performClick();
        TestApp.run(1000);
        // Unchecking empties both the book list and the covers.
        assertEquals(List.of(), TestApp.getDoc("user_collection", "col23").get("collectionBooks"));
        assertEquals(List.of(), TestApp.getDoc("user_collection", "col23").get("covers"));

        // rotated, the system rebuilds the dialog without its book: it closes
        ActivityController<?> screen = screens.get(screens.size() - 1).recreate();
        // recreate() returns the same controller, now holding the rebuilt activity, so the check
        // reads screen.get() instead of the old detail.
        TestApp.run(500);
        assertNull(((BookDetailActivity) screen.get()).getSupportFragmentManager().findFragmentByTag("addBookCollectionDialog"));
    }

    /** Share sends name, the description cut to 200 characters and the book link; English books pass the share sheet first. */
    @Test
    public void shareBook() {
        Map<String, Object> b = book("b24", "Sách D");
        b.put("description", "x".repeat(350));
        TestApp.putDoc("book", "b24", b);
        BookDetailActivity detail = open("b24");
        detail.findViewById(R.id.layoutShare).performClick();
        Intent chooser = TestApp.started(i -> true);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the name, a blank line, the first 200 of the 350 characters plus "...", a
        // blank line, and the book link at the end.
        assertTrue(text.startsWith("Sách D\n\n" + "x".repeat(200) + "...\n\n"));
        assertTrue(text.endsWith("\n\nhttps://mango.nortazo.com/books/b24"));

        Map<String, Object> english = book("b24e", "English Book");
        // For this book, share first opens the share sheet: no intent starts until the sheet's own
        // share row is clicked.
        english.put("source", "sachhoc");
        TestApp.putDoc("book", "b24e", english);
        BookDetailActivity englishDetail = open("b24e");
        englishDetail.findViewById(R.id.layoutShare).performClick();
        TestApp.run(500);
        assertNull(TestApp.nextStarted());
        englishDetail.getSupportFragmentManager().findFragmentByTag("shareBottomDialog").getView()
                .findViewById(R.id.layoutShare).performClick();
        Intent englishSend = TestApp.started(i -> true).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(englishSend.getStringExtra(Intent.EXTRA_TEXT).endsWith("/books/b24e"));
    }

    /** The guide opens the reader guide; a large file gets the download hint after 3 s; review mode hides the guide. */
    @Test
    public void readerGuideAndDownloadHint() {
        // The large-file check is on, with a threshold of 50,000,000 bytes. The file's 83,886,080
        // bytes is 80 × 1,048,576, which shows as "80 MB", and the hint appears only after 3 s.
        publish("{\"SETTING_CHECK_LARGE_BOOK_FILE_SIZE\":true,\"SETTING_LARGE_BOOK_FILE_SIZE_THRESHOLD\":50000000}", false);
        Map<String, Object> large = book("b25", "Sách lớn");
        large.put("book_file", new HashMap<>(Map.of("id", "f25", "ext", "epub", "hash", "h25", "size", 83886080L)));
        TestApp.putDoc("book", "b25", large);
        BookDetailActivity detail = open("b25");
        String hint = String.format(str(R.string.title_tooltip_recommend_download), "80 MB");
        assertFalse(windowTexts().contains(hint));
        TestApp.run(3000);
        assertTrue(windowTexts().contains(hint));

        detail.findViewById(R.id.layoutGuide).performClick();
        Intent guide = TestApp.started(i -> true);
        assertEquals(BookReaderGuideActivity.class.getName(), guide.getComponent().getClassName());
        // The expected guide text is the HTML resource rendered to plain text and trimmed.
        String guideText = Html.fromHtml(str(R.string.title_book_reader_guide_content), Html.FROM_HTML_MODE_COMPACT).toString().trim();
        assertTrue(TestApp.texts(start(BookReaderGuideActivity.class, guide)).contains(guideText));

        try {
            publish("{}", true);
            Map<String, Object> approved = book("b25r", "Sách duyệt");
            approved.put("copyright", true);
            TestApp.putDoc("book", "b25r", approved);
            assertEquals(View.GONE, open("b25r").findViewById(R.id.layoutGuide).getVisibility());
        } finally {
            publish("{}", false);
        }
    }
}
