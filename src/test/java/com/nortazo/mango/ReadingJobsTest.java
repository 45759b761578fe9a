/*
 * Robolectric tests that drive the reading flows end to end. Each test starts the main screen
 * through TestApp and seeds a book document with putBook, whose file is served at a TestApp URL.
 * It then opens the detail screen through OpenBookService and reads through the reward-ad gate
 * with read, checking the Intent started for ReaderActivity and the stored state. Detail and other
 * screens passed to track go into the screens list and are torn down after each test. The epub
 * helper builds an in-memory zip whose navigation lists two chapters labelled "One" and "Two".
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.ReadingBookRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.OpenBookService;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.mango.ui.home.continuousreading.BookReadingHistoryActivity;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.LangUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.testapp.reader.ReaderActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Reading books, chapters, tables of contents, progress, history, quotes, PDFs. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    /**
     * Controllers registered through track; closeScreens walks this list after every test so those
     * activities do not outlive it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // Steps each screen through pause, stop and destroy in the order Android runs them, so
            // its pause and stop callbacks fire before destruction.
            screen.pause().stop().destroy();
        }
    }

    /** Read a book: the read button passes the ad gate, fetches the file and opens the reader. */
    @Test
    public void readBookOpensTheReader() throws IOException {
        ActivityController<MainActivity> main = TestApp.startMain();
        // putBook seeds download_count 4, so one successful read is expected to raise it to 5.
        putBook("b26", "epub", file("f26", 2601, "epub", TestApp.url("/b26.epub", epub())), null);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b26");
        // Before any reading the button carries the "read" label; after a read it should switch to
        // "continue reading".
        assertEquals(lang("title_read_book"), detail.get().txtDocSach.getText().toString());

        Intent reader = read(detail.get(), detail.get().layoutDocSach);
        assertEquals("Book b26", reader.getStringExtra(ReaderActivity.EXTRA_TITLE));
        // Waits up to 3 s for the Firestore counter to go from 4 to 5, one increment for this
        // read.
        TestApp.until(() -> Long.valueOf(5).equals(downloadCount("b26")), 3000);
        // Pausing and resuming re-runs the detail screen's resume path, where the button label is
        // expected to refresh.
        detail.pause().resume();
        TestApp.until(() -> lang("title_continue_reading").equals(detail.get().txtDocSach.getText().toString()), 3000);
    }

    /** A book file the server does not have ends in the open-error dialog, not in the reader. */
    @Test
    public void missingBookFileShowsTheOpenError() {
        ActivityController<MainActivity> main = TestApp.startMain();
        // The file URL is registered with no content, so fetching it cannot yield a book.
        putBook("b26x", "epub", file("f26x", 2602, "epub", TestApp.url("/none.epub", null)), null);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b26x");
        detail.get().layoutDocSach.performClick();
        // The gate is passed directly rather than through read, because read would wait for a
        // reader screen that must never start.
        passAdGate(detail.get());
        TestApp.until(() -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog, 5000);
        assertEquals(lang("title_open_book_error"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // started drains the queue of started screens for 500 ms; null means no reader was
        // launched.
        assertNull(started(ReaderActivity.class, 500));
    }

    /** Open a chapter: a comic chapter tapped in the TOC opens its own file and becomes the last read. */
    @Test
    public void tocChapterOpensItsFile() {
        ActivityController<MainActivity> main = TestApp.startMain();
        // Two chapters with weights 1 and 2; chapter gives each its own JSON file, numbered 2700
        // plus weight, so c27b's file is 2702.
        List<Map<String, Object>> chapters = List.of(chapter("b27", "c27a", 1, "Chap A"), chapter("b27", "c27b", 2, "Chap B"));
        putBook("b27", "comic", file("f27", 2700, "json", TestApp.url("/b27.json", "{}".getBytes())), chapters);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b27");
        // Page 1 of the pager is the table of contents; tab scrolls until the "Chap B" row is
        // bound and returns its text view.
        View row = tab(detail.get(), 1, "Chap B");

        // The row's parent is clicked, not the text view that tab returns.
        Intent reader = read(detail.get(), (View) row.getParent());
        // The href must point at c27b's own file rather than at the book's b27.json.
        assertTrue(reader.getStringExtra(ReaderActivity.EXTRA_HREF).contains("c27b_1.json"));
        assertEquals("c27b", state("LAST_READ_CHAPTER_b27"));
        // The marker appears on the row that was just saved as LAST_READ_CHAPTER_b27.
        assertEquals(View.VISIBLE, ((View) row.getParent()).findViewById(R.id.imgLastOpened).getVisibility());

        // rotated, the system rebuilds an open TOC search without its chapters: it closes
        detail.get().getSupportFragmentManager().findFragmentByTag("f1").getView().findViewById(R.id.btnSearchToc).performClick();
        TestApp.run(300);
        // Recreating with the search dialog open stands in for rotation; afterwards the child
        // fragment tagged searchTocDialog must be gone.
        detail.recreate();
        TestApp.run(1000);
        assertNull(detail.get().getSupportFragmentManager().findFragmentByTag("f1").getChildFragmentManager().findFragmentByTag("searchTocDialog"));
    }

    /** Local TOC: empty until the file is on the device, then its chapters, each opening at its href. */
    @Test
    public void localTocListsTheDownloadedFileChapters() throws IOException {
        ActivityController<MainActivity> main = TestApp.startMain();
        putBook("b28", "epub", file("f28", 2800, "epub", TestApp.url("/b28.epub", epub())), null);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b28");
        ViewPager2 pager = detail.get().findViewById(R.id.fragmentContainer);
        // Jumping without animation creates the TOC page at once; the file has not been downloaded
        // yet.
        pager.setCurrentItem(1, false);
        TestApp.run(500);
        // "Two" is a label inside the epub's nav, so it can only show once the file is on the
        // device.
        assertNull(TestApp.viewWithText(pager, "Two"));

        // Reading downloads the epub; pause and resume then let the TOC rebuild from the local
        // copy.
        read(detail.get(), detail.get().layoutDocSach);
        detail.pause().resume();
        View two = tab(detail.get(), 1, "Two");
        Intent reader = read(detail.get(), (View) two.getParent());
        // The nav link "ch2.xhtml#p" is expected to resolve against the OPF folder OEBPS, keeping
        // its fragment.
        assertEquals("OEBPS/ch2.xhtml#p", reader.getStringExtra(ReaderActivity.EXTRA_HREF));
    }

    /** Cloud progress: pushed when the reader closes, only for a signed-in subscriber; another device's joins the history. */
    @Test
    public void readingProgressGoesToTheCloudForSubscribers() throws Exception {
        ActivityController<MainActivity> main = TestApp.startMain();
        // Turns on realtime reading progress through remote config; the wait below holds until
        // ConfigCacheService reports it.
        FirebaseRemoteConfig.getInstance().publish(Map.of("common_config", "{\"SETTING_ENABLE_REALTIME_READING_PROGRESS\":true}"));
        TestApp.until(ConfigCacheService::getSettingEnableRealtimeReadingProgress, 5000);
        putBook("b30", "epub", file("f30", 3000, "epub", TestApp.url("/b30.epub", epub())), null);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b30");
        // This first read and close happens signed out, so it must leave no cloud node, as the
        // assertNull after sign-in checks.
        readAndClose(main, detail);
        TestApp.run(1000);
        try {
            // An acknowledged owned "vip" purchase makes billing report a subscription. The
            // finally block clears it and resets SubscriptionPlanService so later tests start
            // unsubscribed.
            BillingClient.ownedPurchases.add(new Purchase("{\"orderId\":\"o30\",\"productId\":\"vip\",\"purchaseToken\":\"t30\",\"acknowledged\":true}", "s"));
            TestApp.signIn("reader30@example.com");
            TestApp.until(SubscriptionPlanService::hasRegistered, 5000);
            String uid = UserService.getInstance().getCurrentUser().getId();
            assertNull(progress(uid, "b30"));

            readAndClose(main, detail);
            // Only the read made as a signed-in subscriber is expected to create the node.
            TestApp.until(() -> progress(uid, "b30") != null, 5000);
            Map<String, Object> saved = progress(uid, "b30");
            assertTrue(String.valueOf(saved.get("progression")).contains("totalProgression"));
            assertEquals("Book b30", ((Map<?, ?>) saved.get("extras")).get("BOOK_NAME"));

            // Writes a node as if from another device, "tablet", for book b30o; the app should
            // pull it into the local history as a ReadingBookRepository row.
            progressNode(uid, "b30o").setValue(Map.of("userId", uid, "bookId", "b30o", "deviceId", "tablet", "updatedTime", -System.currentTimeMillis()));
            TestApp.until(() -> new ReadingBookRepository(app()).isExists("b30o"), 10000);
        } finally {
            BillingClient.ownedPurchases.clear();
            SubscriptionPlanService.reset();
        }
    }

    /** Reading history lists the books read, and clearing empties it. */
    @Test
    public void readingHistoryListsAndClears() throws IOException {
        ActivityController<MainActivity> main = TestApp.startMain();
        putBook("b31", "epub", file("f31", 3100, "epub", TestApp.url("/b31.epub", epub())), null);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b31");
        // One read is enough to put b31 into the reading history.
        read(detail.get(), detail.get().layoutDocSach);
        ActivityController<BookReadingHistoryActivity> history = track(TestApp.start(BookReadingHistoryActivity.class,
                new Intent(app(), BookReadingHistoryActivity.class)));
        TestApp.until(() -> TestApp.texts(history.get()).contains("Book b31"), 5000);

        // Clearing asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        history.get().findViewById(R.id.layoutClearHistory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> history.get().findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE, 5000);
        // Both the local repository and the screen must be empty afterwards.
        assertFalse(new ReadingBookRepository(app()).isExists("b31"));
        assertFalse(TestApp.texts(history.get()).contains("Book b31"));
    }

    /** A quote's "Go to" opens its book at the quote's locator; a quote without one opens nothing. */
    @Test
    public void quoteOpensTheBookAtItsLocation() throws IOException {
        TestApp.startMain();
        putBook("b32", "epub", file("f32", 3200, "epub", TestApp.url("/b32.epub", epub())), null);
        String locator = "{\"href\":\"OEBPS/ch2.xhtml\",\"type\":\"application/xhtml+xml\",\"locations\":{\"progression\":0.5}}";
        // A quote without QUOTE_LOCATOR must start nothing within 1.5 s.
        goToQuote("q32x", null);
        assertNull(started(ReaderActivity.class, 1500));

        goToQuote("q32", locator);
        Intent reader = TestApp.startedScreen(ReaderActivity.class);
        assertEquals("OEBPS/ch2.xhtml", reader.getStringExtra(ReaderActivity.EXTRA_HREF));
        // Opening from a quote is expected to mark b32 as read in the state store.
        assertEquals("true", state("HAS_READINGb32"));
    }

    /** View a PDF: the viewer shows the local file given in the Intent. */
    @Test
    public void pdfViewerShowsTheFile() throws IOException {
        File pdf = new File(app().getFilesDir(), "guide.pdf");
        // Only a PDF header is written; the test checks just that the viewer shows the file name.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        ActivityController<PdfViewerActivity> viewer = track(TestApp.start(PdfViewerActivity.class,
                new Intent(app(), PdfViewerActivity.class).putExtra("filePath", pdf.getPath())));
        assertTrue(TestApp.texts(viewer.get()).contains("guide.pdf"));
    }

    /**
     * Builds a quote comment and stores it both as a Firestore user_comment document and,
     * serialized with Gson, as LAST_COMMENT_NAVIGATE state. It then opens CommentDetailActivity,
     * taps the open-quote control and invokes the popup's Go to item through the shadow's
     * listener.
     */
    private void goToQuote(String id, String locator) {
        // Copied into a HashMap because Map.of is immutable and QUOTE_LOCATOR may be added.
        Map<String, Object> extras = new HashMap<>(Map.of("BOOK", Map.of("BOOK_NAME", "Book b32", "BOOK_AUTHOR", "Author One")));
        if (locator != null) {
            extras.put("QUOTE_LOCATOR", locator);
        }
        Map<String, Object> comment = new HashMap<>(Map.of("id", id, "bookId", "b32", "type", "quote", "content", "A line",
                "quote", "A line", "time", 1L, "user", Map.of("id", "u32", "name", "Quoter")));
        comment.put("extras", extras);
        TestApp.putDoc("user_comment", id, comment);
        new StateRepository(app()).save(new RealmState("LAST_COMMENT_NAVIGATE", new Gson().toJson(comment)));
        ActivityController<CommentDetailActivity> screen = track(TestApp.start(CommentDetailActivity.class,
                new Intent(app(), CommentDetailActivity.class).putExtra("commentId", id)));
        screen.get().findViewById(R.id.layoutOpenQuote).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnGoto));
    }

    /**
     * Returns from the reader by delivering RESULT_CANCELED to the main screen for the reader
     * Intent. The detail screen is paused around it, so its resume runs after the result arrives.
     */
    private void readAndClose(ActivityController<MainActivity> main, ActivityController<BookDetailActivity> detail) {
        Intent reader = read(detail.get(), detail.get().layoutDocSach);
        detail.pause();
        shadowOf(main.get()).receiveResult(reader, Activity.RESULT_CANCELED, null);
        detail.resume();
    }

    /**
     * Clicks the given control, passes the ad gate and returns the Intent TestApp reports for
     * ReaderActivity.
     */
    private static Intent read(FragmentActivity screen, View button) {
        button.performClick();
        passAdGate(screen);
        return TestApp.startedScreen(ReaderActivity.class);
    }

    /** No ad fills: a reward offer is accepted, and the gate's fallback opens the book. */
    private static void passAdGate(FragmentActivity screen) {
        // Gives the offer dialog 500 ms to appear; when no rewardAdsDialog is shown, nothing is
        // clicked and the flow continues.
        TestApp.run(500);
        Fragment offer = screen.getSupportFragmentManager().findFragmentByTag("rewardAdsDialog");
        if (offer != null) {
            offer.getView().findViewById(R.id.layoutWatchAds).performClick();
        }
    }

    /**
     * Shows the pager page at index, waits for its fragment, then scrolls row by row until a view
     * with the text is bound, for up to 5 s. ViewPager2's fragment adapter tags pages "f" plus the
     * item id.
     */
    private static View tab(BookDetailActivity detail, int index, String text) {
        ((ViewPager2) detail.findViewById(R.id.fragmentContainer)).setCurrentItem(index, false);
        TestApp.until(() -> detail.getSupportFragmentManager().findFragmentByTag("f" + index) != null, 3000);
        RecyclerView list = detail.getSupportFragmentManager().findFragmentByTag("f" + index).getView().findViewById(R.id.recyclerView);
        TestApp.until(() -> {
            // Stops scrolling as soon as the text is found; each step runs the app 100 ms so the
            // new rows bind.
            for (int i = 0; i < list.getAdapter().getItemCount() && TestApp.viewWithText(list, text) == null; i++) {
                list.scrollToPosition(i);
                TestApp.run(100);
            }
            return TestApp.viewWithText(list, text) != null;
        }, 5000);
        return TestApp.viewWithText(list, text);
    }

    /**
     * openBook records a start of BookDetailActivity; that recorded Intent is then used to launch
     * the screen, which is tracked for teardown.
     */
    private ActivityController<BookDetailActivity> openDetail(ActivityController<MainActivity> main, String id) {
        OpenBookService.getInstance().openBook(main.get(), id);
        return track(TestApp.start(BookDetailActivity.class, TestApp.startedScreen(BookDetailActivity.class)));
    }

    private <T extends Activity> ActivityController<T> track(ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    /** The screen of this class that the app started within about the given time, or null. */
    private static Intent started(Class<?> screen, long millis) {
        // Polls in 100 ms steps and drains every started Intent, dropping those for other screens.
        // The do-while makes at least one pass even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            TestApp.run(100);
            for (Intent i = TestApp.nextStarted(); i != null; i = TestApp.nextStarted()) {
                if (screen.getName().equals(i.getComponent().getClassName())) {
                    return i;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static DatabaseReference progressNode(String uid, String bookId) {
        // Node path reading_progress/month_<current month>/user_<uid>/book_<bookId> in the
        // realtime database.
        return FirebaseDatabase.getInstance(RealtimeServiceFactory.DB_URL).getReference().child("reading_progress")
                .child("month_" + DateTimeUtils.currentMonth()).child("user_" + uid).child("book_" + bookId);
    }

    private static Map<String, Object> progress(String uid, String bookId) {
        // Yields null when the node holds no value, which the tests use to mean no progress was
        // saved.
        return (Map<String, Object>) progressNode(uid, bookId).get().getResult().getValue();
    }

    private static Long downloadCount(String bookId) {
        Map<String, Object> book = FirebaseFirestore.getInstance().collection("book").document(bookId).get().getResult().getData();
        // Read through Number so the count works whether it is stored as Long or Integer.
        return ((Number) ((Map<?, ?>) book.get("statistic")).get("download_count")).longValue();
    }

    private static String state(String key) {
        return new StateRepository(app()).getValueById(key);
    }

    private static String lang(String name) {
        // Uses the static MainActivity instance, so the main screen must already have been
        // started.
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(name);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Map<String, Object> file(String id, long numId, String ext, String url) {
        // Mutable map with a fixed size of 100 and time 1.
        return new HashMap<>(Map.of("id", id, "numId", numId, "ext", ext, "url", url, "size", 100L, "time", 1L));
    }

    private static Map<String, Object> chapter(String bookId, String id, int weight, String name) {
        // Each chapter file holds the JSON {"c":<id>} and gets numId 2700 plus weight.
        return Map.of("id", id, "bookId", bookId, "name", name, "weight", weight,
                "chapterFile", file(id, 2700 + weight, "json", TestApp.url("/" + id + ".json", ("{\"c\":\"" + id + "\"}").getBytes())));
    }

    private static void putBook(String id, String type, Map<String, Object> bookFile, List<Map<String, Object>> chapters) {
        // Every seeded book gets download_count 4, author a1, category k1 and a small served
        // cover.
        Map<String, Object> book = new HashMap<>(Map.of("id", id, "name", "Book " + id, "book_type", type, "book_file", bookFile,
                "author", Map.of("id", "a1", "name", "Author One"), "statistic", Map.of("download_count", 4L),
                "category", Map.of("id", "k1", "name", "Novel"), "supplementCategories", List.of(Map.of("id", "k1", "name", "Novel")),
                "cover", file("c" + id, 0, "jpg", TestApp.url("/c" + id + ".jpg", new byte[]{1, 2, 3}))));
        if (chapters != null) {
            book.put("chapters", chapters);
        }
        TestApp.putDoc("book", id, book);
    }

    /**
     * Builds a minimal epub chain: container.xml points to content.opf, whose manifest names
     * nav.xhtml as the nav document with two links.
     */
    private static byte[] epub() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            entry(zip, "OEBPS/content.opf", "<package><manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\"/></manifest></package>");
            entry(zip, "OEBPS/nav.xhtml", "<html><body><nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">One</a></li>"
                    + "<li><a href=\"ch2.xhtml#p\">Two</a></li></ol></nav></body></html>");
        }
        // The try block has closed the zip, which writes the archive's central directory, so the
        // bytes form a complete archive.
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        // Each entry is written as UTF-8 and closed before the next one begins.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
