/*
 * Robolectric tests drive the app's download features end to end, from enabling a download through
 * remote config to reading the saved copy, deleting it or cleaning storage. Each test starts the
 * main screen through TestApp, publishes a remote config that turns downloads on or off per book
 * type, and stores book documents whose files TestApp serves at local URLs. It then clicks through
 * detail screens, bottom sheets, confirm dialogs and the download manager, reading results back
 * from the downloaded-book and downloading-file repositories. Results land asynchronously, so
 * helpers poll with TestApp.until, and every screen opened through track is destroyed after the
 * test.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.RealmDownloadedBook;
import com.nortazo.mango.model.webpub.WebPubAudio;
import com.nortazo.mango.repository.DownloadedBookRepository;
import com.nortazo.mango.repository.DownloadingFileRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.DownloadFileWorker;
import com.nortazo.mango.service.OpenBookService;
import com.nortazo.mango.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.mango.ui.setting.SettingActivity;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.testapp.reader.ReaderActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Downloads for offline reading, deleting them, the download manager, the legacy screen, storage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Controllers registered through track, torn down by closeScreens in the order they were
     * opened so no activity from one test is still alive in the next.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void workManager() {
        // A synchronous executor makes WorkManager run enqueued work on the calling thread; this
        // must be set up before any screen enqueues a download.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // Lifecycle steps follow the order Android uses when a screen leaves: pause, then
            // stop, then destroy.
            screen.pause().stop().destroy();
        }
        // Reset after the screens are gone so state from this test's screens does not carry into
        // the next test.
        TestApp.resetEventBus();
    }

    /** Download for offline: the worker keeps the file, the sheet reports it, and reading uses the local copy. */
    @Test
    public void downloadKeepsTheBookForOffline() throws IOException {
        ActivityController<MainActivity> main = TestApp.startMain();
        // Config goes out before the book is stored and the detail opens, so the download button
        // already knows that epub downloads are enabled.
        publishConfig(true);
        putBook("b34", "epub", file("f34", "epub", TestApp.url("/b34.epub", "EPUB-34".getBytes()), null), null);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b34");
        detail.get().findViewById(R.id.layoutBtnDownload).performClick();

        // Waits up to 15 seconds for the downloaded record, then parses its stored JSON back into
        // a Book.
        Book saved = downloaded("b34");
        // The kept file must hold exactly the bytes served at the book's URL.
        assertArrayEquals("EPUB-34".getBytes(), Files.readAllBytes(new File(saved.getBookFile().getLocalFile()).toPath()));
        DialogFragment sheet = sheet(detail.get(), "downloadItemBottomDialog");
        // The sheet updates its status after the worker finishes, so the text is polled against
        // the localized "downloaded" string rather than read once.
        TestApp.until(() -> lang("title_downloading_file_status_downloaded").equals(text(sheet.getView(), R.id.txtStatus)), 3000);
        sheet.getView().findViewById(R.id.layoutClose).performClick();
        Intent reader = read(detail.get());
        // The reader's href names the kept file, whose name carries the "local_" prefix followed
        // by the file id, showing that reading opens the offline copy.
        assertTrue(reader.getStringExtra(ReaderActivity.EXTRA_HREF).contains("local_f34"));
    }

    /** The download button needs the type enabled remotely; a file whose hash differs ends failed, its sheet showing none of the failed attempts' bytes. */
    @Test
    public void downloadGateAndHashCheck() {
        ActivityController<MainActivity> main = TestApp.startMain();
        publishConfig(true);
        putBook("b34p", "pdf", file("f34p", "pdf", TestApp.url("/b34p.pdf", "PDF".getBytes()), null), null);
        // PDF is published with enable false, so its detail screen hides the download button
        // entirely.
        assertEquals(View.GONE, openDetail(main, "b34p").get().findViewById(R.id.layoutBtnDownload).getVisibility());

        // This file carries a hash that the served bytes do not match; with hash verification
        // switched on in the config, the download must end failed.
        putBook("b34h", "epub", file("f34h", "epub", TestApp.url("/b34h.epub", "EPUB".getBytes()), "00ff"), null);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b34h");
        detail.get().findViewById(R.id.layoutBtnDownload).performClick();
        DownloadingFileRepository files = new DownloadingFileRepository(app());
        // The null check comes first because the downloading-file record may not exist yet when
        // polling starts.
        TestApp.until(() -> files.getOne("f34h") != null && "failed".equals(files.getOne("f34h").getStatus()), 20000);
        assertFalse(new DownloadedBookRepository(app()).isExists("b34h"));
        DialogFragment sheet = sheet(detail.get(), "downloadItemBottomDialog");
        TestApp.until(() -> lang("title_downloading_file_status_failed").equals(text(sheet.getView(), R.id.txtStatus)), 3000);
        // The total "10 B" comes from the size 10 that file() declares for every file, and "0 B"
        // shows that no bytes from the failed attempts are counted.
        assertEquals("0 B / 10 B", text(sheet.getView(), R.id.txtProgress));
        sheet.dismiss();
    }

    /** A comic (here one with no cover) is downloaded chapter by chapter, each merged into the offline book. */
    @Test
    public void comicDownloadKeepsEveryChapter() {
        ActivityController<MainActivity> main = TestApp.startMain();
        publishConfig(true);
        List<Map<String, Object>> chapters = List.of(chapter("c34a", 1), chapter("c34b", 2));
        Map<String, Object> comic = book("b34c", "comic", file("f34c", "json", TestApp.url("/b34c.json", "{}".getBytes()), null), chapters);
        // The cover is removed after building the document, which book() allows because it returns
        // a mutable map.
        comic.remove("cover");
        TestApp.putDoc("book", "b34c", comic);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b34c");
        detail.get().findViewById(R.id.layoutBtnDownload).performClick();

        // The book record can appear before all chapters are done, so this also waits until every
        // chapter is flagged offline.
        TestApp.until(() -> downloadedNow("b34c") != null
                && downloadedNow("b34c").getChapters().stream().allMatch(Chapter::isOffline), 15000);
        for (Chapter chapter : downloadedNow("b34c").getChapters()) {
            // Each chapter's kept file is named with "local_" followed by that chapter's id.
            assertTrue(new File(chapter.getChapterFile().getLocalFile()).getName().startsWith("local_" + chapter.getId()));
        }
        sheet(detail.get(), "downloadItemBottomDialog").dismiss();
    }

    /** Delete a downloaded book: confirmed in its sheet, the files and record go and the book is online again. */
    @Test
    public void deleteDownloadedBook() {
        ActivityController<MainActivity> main = TestApp.startMain();
        publishConfig(true);
        putBook("b35", "epub", file("f35", "epub", TestApp.url("/b35.epub", "EPUB-35".getBytes()), null), null);
        ActivityController<BookDetailActivity> detail = openDetail(main, "b35");
        View button = detail.get().findViewById(R.id.layoutBtnDownload);
        button.performClick();
        // The File handle is captured now because the record that names it is deleted later.
        File local = new File(downloaded("b35").getBookFile().getLocalFile());
        sheet(detail.get(), "downloadItemBottomDialog").dismiss();
        // Lets the dismissal settle before the button is clicked again.
        TestApp.run(300);

        // For a book that is already downloaded, the same button opens the downloaded-book sheet,
        // whose delete row leads to a confirm dialog.
        button.performClick();
        sheet(detail.get(), "bookDownloadedBottomDialog").getView().findViewById(R.id.layoutDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> !new DownloadedBookRepository(app()).isExists("b35"), 5000);
        assertFalse(local.exists());
        TestApp.run(300);
        Intent reader = read(detail.get());
        // Once the book is deleted, the reader is opened with the online file, whose href has no
        // "local_" prefix.
        assertFalse(reader.getStringExtra(ReaderActivity.EXTRA_HREF).contains("local_"));
    }

    /** Manage downloads: the list shows each file's status, stops a running one, deletes one and clears the rest. */
    @Test
    public void downloadManagerStopsDeletesAndClears() {
        ActivityController<MainActivity> main = TestApp.startMain();
        publishConfig(true);
        putBook("b36a", "epub", file("f36a", "epub", TestApp.url("/b36a.epub", "EPUB-36".getBytes()), null), null);
        // This book's file is larger and served under its own path so that it can be caught while
        // still in the downloading state.
        putBook("b36b", "epub", file("f36b", "epub", TestApp.url("/slow36b.epub", new byte[10000]), null), null);
        putBook("b36c", "epub", file("f36c", "epub", TestApp.url("/b36c.epub", "EPUB-36c".getBytes()), null), null);
        // Two books are downloaded fully first so that the manager later lists finished rows to
        // delete and clear.
        for (String id : new String[]{"b36a", "b36c"}) {
            ActivityController<BookDetailActivity> detail = openDetail(main, id);
            detail.get().findViewById(R.id.layoutBtnDownload).performClick();
            downloaded(id);
            sheet(detail.get(), "downloadItemBottomDialog").dismiss();
        }
        ActivityController<BookDetailActivity> slow = openDetail(main, "b36b");
        slow.get().findViewById(R.id.layoutBtnDownload).performClick();
        DownloadingFileRepository files = new DownloadingFileRepository(app());
        TestApp.until(() -> "downloading".equals(files.getOne("f36b").getStatus()), 5000);
        // The download manager is opened from the running download's sheet, and the screen it
        // launched is then started.
        sheet(slow.get(), "downloadItemBottomDialog").getView().findViewById(R.id.layoutDownloadManager).performClick();

        ActivityController<DownloadManagerActivity> manager = track(TestApp.start(DownloadManagerActivity.class,
                TestApp.startedScreen(DownloadManagerActivity.class)));
        View list = manager.get().findViewById(R.id.recyclerView);
        // The list fills asynchronously, so the test waits for the running book's title to show
        // up.
        TestApp.until(() -> TestApp.viewWithText(list, "Book b36b") != null, 5000);
        row(list, "Book b36b").findViewById(R.id.layoutStop).performClick();
        // Stopping is confirmed by the worker thread ending, not by the row's text.
        TestApp.until(() -> !workerRunning("f36b"), 10000);
        // Extra time lets the status write land after the thread ends, before the status is read.
        TestApp.run(500);
        assertEquals("cancelled", files.getOne("f36b").getStatus());

        // A long click opens the row's popup menu; its delete item is invoked through the shadow
        // listener because Robolectric does not show the popup.
        row(list, "Book b36a").performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btnDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> TestApp.viewWithText(list, "Book b36a") == null, 3000);
        // Deleting a row also removes that file's downloading record.
        assertNull(files.getOne("f36a"));

        manager.get().findViewById(R.id.layoutClearHistory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing history empties the list, which shows the empty-state view, and removes the
        // record of the remaining finished download.
        TestApp.until(() -> manager.get().findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE, 3000);
        assertNull(files.getOne("f36c"));
    }

    /** Legacy download screen: an audio book's chapters are kept and its manifest points at the local file server. */
    @Test
    public void legacyScreenDownloadsAnAudioBookForTheLocalServer() throws Exception {
        TestApp.startMain();
        // The legacy screen takes the whole book as JSON in its Intent rather than loading it by
        // id.
        Intent download = audioBookDownload("b37", TestApp.url("/c37.mp3", "MP3-37".getBytes()));
        ActivityController<DownloadActivity> screen = track(TestApp.start(DownloadActivity.class, download));

        Book saved = downloaded("b37");
        // For an audio book the kept book file is the manifest JSON, not the audio itself.
        String audioJson = new String(Files.readAllBytes(new File(saved.getBookFile().getLocalFile()).toPath()));
        String localUrl = JsonUtils.jsonToObject(audioJson, new TypeToken<WebPubAudio>() {
        }).getReadingOrder().get(0).getHref();
        // The manifest's reading order is rewritten to point at the local file server, with the
        // kept file given in the f parameter.
        assertTrue(localUrl, localUrl.startsWith("http://localhost:10089?f="));
        // Fetching that URL through the local server returns the original chapter bytes.
        try (InputStream in = new URL(localUrl).openStream()) {
            assertArrayEquals("MP3-37".getBytes(), in.readAllBytes());
        }
        // A file in the app's files directory that is not part of any download, addressed the same
        // way as kept files.
        File privateFile = new File(app().getFilesDir(), "private.txt");
        Files.write(privateFile.toPath(), "private".getBytes());
        String privateUrl = "http://localhost:10089?f=" + DataUtils.base64EncodeNoWrap(privateFile.getAbsolutePath());
        // The server refuses such a path with 403, so only downloaded files are served.
        assertEquals(403, ((HttpURLConnection) new URL(privateUrl).openConnection()).getResponseCode());
        TestApp.until(() -> screen.get().findViewById(R.id.layoutComplete).isEnabled(), 3000);

        // Starting the screen again for a book that is already downloaded still reaches the
        // completed state.
        ActivityController<DownloadActivity> again = track(TestApp.start(DownloadActivity.class, download));
        TestApp.until(() -> again.get().findViewById(R.id.layoutComplete).isEnabled(), 10000);
    }

    /** Legacy download screen: leaving it for the home screen mid-download lets the download finish. */
    @Test
    public void legacyScreenKeepsDownloadingWhileAway() {
        TestApp.startMain();
        ActivityController<DownloadActivity> screen = track(TestApp.start(DownloadActivity.class,
                audioBookDownload("b38", TestApp.url("/slow38.mp3", new byte[1000]))));
        // Pausing and stopping the screen stands for leaving it for the home screen while the
        // download runs.
        screen.pause().stop();
        // The download must finish while the screen is stopped.
        downloaded("b38");
        // On return, the screen must show completion for the download that finished while it was
        // away.
        screen.start().resume();
        TestApp.until(() -> screen.get().findViewById(R.id.layoutComplete).isEnabled(), 3000);
    }

    /** Offline, the download manager still lists the downloads kept on the device. */
    @Test
    public void downloadManagerListsDownloadsOffline() {
        ActivityController<MainActivity> main = TestApp.startMain();
        publishConfig(true);
        putBook("b39", "epub", file("f39", "epub", TestApp.url("/b39.epub", "EPUB-39".getBytes()), null), null);
        openDetail(main, "b39").get().findViewById(R.id.layoutBtnDownload).performClick();
        downloaded("b39");
        // A null active network makes the device look offline before the manager starts.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<DownloadManagerActivity> manager = track(TestApp.start(DownloadManagerActivity.class,
                new Intent(app(), DownloadManagerActivity.class)));
        TestApp.until(() -> TestApp.viewWithText(manager.get().findViewById(R.id.recyclerView), "Book b39") != null, 5000);
    }

    /** Clean storage: the settings row opens the storage screen, which empties the cache and keeps downloads. */
    @Test
    public void cleanStorageKeepsDownloads() throws IOException {
        TestApp.startMain();
        File books = new File(app().getFilesDir(), "books");
        books.mkdirs();
        // Cache files have no "local_" prefix, while downloaded files do; cleaning should remove
        // only the first kind.
        File cached = new File(books, "x38_1.epub");
        File kept = new File(books, "local_y38_1.epub");
        Files.write(cached.toPath(), new byte[3000]);
        Files.write(kept.toPath(), new byte[2000]);
        // With the clean-storage flag off the settings row is hidden; a new settings screen is
        // started after republishing because each screen reads the flag when it starts.
        publishConfig(false);
        ActivityController<SettingActivity> settings = track(TestApp.start(SettingActivity.class, new Intent(app(), SettingActivity.class)));
        assertEquals(View.GONE, settings.get().findViewById(R.id.layoutCleanStorage).getVisibility());
        publishConfig(true);
        settings = track(TestApp.start(SettingActivity.class, new Intent(app(), SettingActivity.class)));
        settings.get().findViewById(R.id.layoutCleanStorage).performClick();

        StorageActivity storage = track(TestApp.start(StorageActivity.class, TestApp.startedScreen(StorageActivity.class))).get();
        View root = storage.getWindow().getDecorView();
        // Waits until the cache size is computed and differs from the formatted zero size, so the
        // later drop to zero shows a real change.
        TestApp.until(() -> !DataUtils.getFileSize(0L).equals(text(root, R.id.txtBookCacheSize)), 3000);
        storage.findViewById(R.id.layoutCleanCache).performClick();
        TestApp.until(() -> DataUtils.getFileSize(0L).equals(text(root, R.id.txtBookCacheSize)), 5000);
        assertFalse(cached.exists());
        assertTrue(kept.exists());
    }

    /**
     * Climbs from the view showing the title up the parent chain to the enclosing download card;
     * callers wait for the title to appear before calling this.
     */
    private static View row(View list, String title) {
        View view = TestApp.viewWithText(list, title);
        while (view.getId() != R.id.cardViewDownloadItem) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The worker keeps its threads in a map keyed by file id; a download counts as running only
     * while its entry is present and the thread is alive.
     */
    private static boolean workerRunning(String id) {
        Thread thread = DownloadFileWorker.DWNFL_THREAD_MAP.get(id);
        return thread != null && thread.isAlive();
    }

    /**
     * Publishes a config with epub and comic downloads on, pdf off, hash verification on and the
     * clean-storage flag taken from the argument.
     */
    private static void publishConfig(boolean cleanStorage) {
        FirebaseRemoteConfig.getInstance().publish(Map.of("common_config", "{\"SETTING_ENABLE_BOOK_DOWNLOADED\":"
                + "[{\"type\":\"epub\",\"enable\":true},{\"type\":\"comic\",\"enable\":true},{\"type\":\"pdf\",\"enable\":false}],"
                + "\"SETTING_ENABLE_BOOK_VERIFY_HASH\":true,\"SETTING_ENABLE_CLEAN_STORAGE\":" + cleanStorage + "}"));
        // Checking the clean-storage value as well as the key matters on the second publish, when
        // the download key is already cached from the first.
        TestApp.until(() -> ConfigCacheService.hasSettingKey("SETTING_ENABLE_BOOK_DOWNLOADED")
                && ConfigCacheService.getSettingEnableCleanStorage() == cleanStorage, 5000);
    }

    /**
     * Waits up to 15 seconds for the book's downloaded record and returns it parsed.
     */
    private static Book downloaded(String bookId) {
        TestApp.until(() -> downloadedNow(bookId) != null, 15000);
        return downloadedNow(bookId);
    }

    /**
     * Reads the record once without waiting; returns null when the book has no downloaded record
     * yet.
     */
    private static Book downloadedNow(String bookId) {
        RealmDownloadedBook record = new DownloadedBookRepository(app()).getOne(bookId);
        return record == null ? null : JsonUtils.jsonToObject(record.getBookData(), new TypeToken<Book>() {
        });
    }

    /**
     * Sheets are shown asynchronously, so this waits for the fragment with the given tag before
     * returning it.
     */
    private static DialogFragment sheet(FragmentActivity screen, String tag) {
        TestApp.until(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Clicks the read button and, if a reward-ads offer appears within the 500 ms run, accepts it
     * so the reader starts, then returns the Intent that started it.
     */
    private static Intent read(FragmentActivity screen) {
        screen.findViewById(R.id.layoutDocSach).performClick();
        TestApp.run(500);
        DialogFragment offer = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("rewardAdsDialog");
        if (offer != null) {
            offer.getView().findViewById(R.id.layoutWatchAds).performClick();
        }
        return TestApp.startedScreen(ReaderActivity.class);
    }

    /**
     * OpenBookService launches the detail screen by book id; the launched Intent is then started
     * and tracked for teardown.
     */
    private ActivityController<BookDetailActivity> openDetail(ActivityController<MainActivity> main, String id) {
        OpenBookService.getInstance().openBook(main.get(), id);
        return track(TestApp.start(BookDetailActivity.class, TestApp.startedScreen(BookDetailActivity.class)));
    }

    private <T extends Activity> ActivityController<T> track(ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks up strings through the main activity's instance, so the main screen must be started
     * first.
     */
    private static String lang(String name) {
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(name);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Map<String, Object> file(String id, String ext, String url, String hash) {
        // Every file reports size 10 and time 1, whatever its real length; the copy into a HashMap
        // allows the optional hash to be added, since Map.of accepts no null values.
        Map<String, Object> file = new HashMap<>(Map.of("id", id, "ext", ext, "url", url, "size", 10L, "time", 1L));
        if (hash != null) {
            file.put("hash", hash);
        }
        return file;
    }

    /** The legacy screen's Intent for an audio book of one chapter, its manifest pointing at the chapter. */
    private static Intent audioBookDownload(String id, String chapterUrl) {
        // Manifest with one reading-order entry and one table-of-contents entry, both pointing at
        // the chapter URL.
        String manifest = "{\"links\":[{\"rel\":\"self\",\"href\":\"m\"}],\"readingOrder\":[{\"href\":\"" + chapterUrl
                + "\",\"type\":\"audio/mpeg\"}],\"toc\":[{\"href\":\"" + chapterUrl + "\",\"title\":\"One\"}]}";
        // The book file serves that manifest, and the single chapter also points at the chapter
        // URL.
        Map<String, Object> book = book(id, "audio", file("f" + id, "json", TestApp.url("/" + id + ".json", manifest.getBytes()), null),
                List.of(Map.of("id", "ch" + id, "name", "One", "href", chapterUrl, "weight", 1, "time", 1L)));
        // The whole book map is passed as JSON in the "book" extra.
        return new Intent(app(), DownloadActivity.class).putExtra("book", new Gson().toJson(book));
    }

    private static Map<String, Object> chapter(String id, int weight) {
        // Each chapter file serves a small JSON body holding the chapter's id.
        return Map.of("id", id, "name", "Chap " + id, "weight", weight,
                "chapterFile", file(id, "json", TestApp.url("/" + id + ".json", ("{\"c\":\"" + id + "\"}").getBytes()), null));
    }

    private static Map<String, Object> book(String id, String type, Map<String, Object> bookFile, List<Map<String, Object>> chapters) {
        // Map.of takes at most ten pairs, which this uses, so the optional chapters are added
        // afterwards; the copy into a HashMap also lets callers remove the cover.
        Map<String, Object> book = new HashMap<>(Map.of("id", id, "name", "Book " + id, "book_type", type, "book_file", bookFile,
                "author", Map.of("id", "a1", "name", "Author One"), "statistic", Map.of("download_count", 1L), "time", 1L,
                "category", Map.of("id", "k1", "name", "Novel"), "supplementCategories", List.of(Map.of("id", "k1", "name", "Novel")),
                "cover", file("c" + id, "jpg", TestApp.url("/c" + id + ".jpg", new byte[]{1, 2, 3}), null)));
        if (chapters != null) {
            book.put("chapters", chapters);
        }
        return book;
    }

    private static void putBook(String id, String type, Map<String, Object> bookFile, List<Map<String, Object>> chapters) {
        // Stores the book as a document under the "book" collection, where the detail screen looks
        // it up by id.
        TestApp.putDoc("book", id, book(id, type, bookFile, chapters));
    }
}
