/*
 * Robolectric tests of the search screen. Setup seeds four books with normalized keyword lists and
 * one keyword node for the current month. Each test opens search with openSearch, submits text
 * through the SearchView and reads result titles from the book tab's RecyclerView by forcing a
 * layout. Search results arrive from other threads, so checks poll through expectTitles and
 * TestApp.until. Keyword statistics are read back from the keyword database under
 * keyword_book/month_<month>/<MD5 of "book_" plus keyword>.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortazo.mango.service.RealtimeKeywordServiceFactory;
import com.nortazo.mango.service.RealtimeSuggestionServiceFactory;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.ui.search.SearchFragment;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.DataUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.Normalizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Set by openSearch and cleared by close; a null controller means no search screen is open.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;

    @Before
    public void putData() {
        // Favourites and times differ so orders can be checked. For "kim", by favourites: b2 (9),
        // b1 (5), b3 (1); by time: b1 (300), b3 (200), b2 (100).
        putBook("b1", "Nhà Giả Kim", "epub", "vi", 5, 300);
        putBook("b2", "Kim Dung Tuyển Tập", "audio", "vi", 9, 100);
        putBook("b3", "Gia Kim Thuật", "epub", "en", 1, 200);
        putBook("b4", "Đắc Nhân Tâm", "epub", "vi", 7, 400);
        // Seeds "nhân tâm" as a book keyword for this month, so the idle tab lists it among top
        // and recent keywords.
        Map<String, Object> kw = new HashMap<>();
        kw.put("id", "k1");
        kw.put("name", "nhân tâm");
        kw.put("type", "book");
        kw.put("time", -5L);
        kw.put("search_count", -3L);
        keywordDb().child("keyword_book").child("month_" + DateTimeUtils.currentMonth()).child("k1").updateChildren(kw);
    }

    /**
     * Lets the search threads still running post their events before the test ends: an event
     * for the main thread that is left queued when the looper is reset stalls EventBus's
     * main-thread delivery for the following tests of this JVM.
     */
    @After
    public void close() {
        if (controller != null) {
            TestApp.run(1500);
            // Nulling the controller afterwards makes a second close, such as the one after
            // searchUnrecorded, do nothing.
            controller.pause().stop().destroy();
            controller = null;
            TestApp.run(500);
        }
    }

    /** A keyword typed and submitted lists the matching books, most favourited first. */
    @Test
    public void searchBooks() {
        openSearch();
        submit("kim");
        // b4 does not contain "kim"; the other three come in favourite order 9, 5, 1.
        expectTitles("Kim Dung Tuyển Tập", "Nhà Giả Kim", "Gia Kim Thuật");
        // Row 1 is "Nhà Giả Kim", so the detail screen must open with bookId b1.
        rows(bookPage()).getChildAt(1).findViewById(R.id.layoutBook).performClick();
        Intent started = TestApp.startedScreen(BookDetailActivity.class);
        assertEquals("b1", started.getStringExtra("bookId"));
    }

    /** The author tab searches authors; a tap opens the author's page. */
    @Test
    public void searchAuthors() {
        Map<String, Object> a = new HashMap<>();
        a.put("id", "a1");
        a.put("name", "Paulo Coelho");
        a.put("description", "Nhà văn");
        // Author keywords come from the same Normalizer as books, so "coelho" can match.
        a.put("keywords", Arrays.asList(Normalizer.buildSequenceKeyword("Paulo Coelho")));
        TestApp.putDoc("author", "a1", a);
        openSearch();
        ((TabLayout) root.findViewById(R.id.tabLayout)).getTabAt(1).select();
        TestApp.run(500);
        submit("coelho");
        assertTrue(TestApp.texts(page(1)).contains("Paulo Coelho"));
        rows(page(1)).getChildAt(0).performClick();
        Intent started = TestApp.startedScreen(AuthorDetailActivity.class);
        assertEquals("a1", started.getStringExtra("authorId"));
        ((TabLayout) root.findViewById(R.id.tabLayout)).getTabAt(0).select();
    }

    /** Type, language, sort and match-mode filters re-run the search. */
    @Test
    public void searchFilters() {
        openSearch();
        submit("kim");
        root.findViewById(R.id.btnFilter).performClick();
        try {
            // Only b2 is audio. The language filter then leaves b3, the only "en" book.
            click(R.id.btnSearchAudio);
            expectTitles("Kim Dung Tuyển Tập");
            click(R.id.btnSearchBookAll);
            click(R.id.btnSearchLangEn);
            expectTitles("Gia Kim Thuật");
            click(R.id.btnSearchLangAll);
            click(R.id.btnSearchSortByTime);
            // With sort by time the three "kim" books come 300, 200, 100.
            expectTitles("Nhà Giả Kim", "Gia Kim Thuật", "Kim Dung Tuyển Tập");
            submit("giả kim");
            expectTitles("Nhà Giả Kim", "Gia Kim Thuật");
            // "giả kim" matches both b1 and b3 in the default mode; exact matching leaves only b1.
            click(R.id.btnSearchExact);
            expectTitles("Nhà Giả Kim");
        } finally {
            // Restores the default filter choices and closes the panel even if an expectation
            // failed.
            click(R.id.btnSearchAlmost);
            click(R.id.btnSearchSortByFavourite);
            click(R.id.btnSearchLangAll);
            click(R.id.btnSearchBookAll);
            click(R.id.btnFilter);
        }
    }

    /** Typing shows suggestions from the suggestion database; picking one searches it. */
    @Test
    public void autocompleteSuggestions() {
        // Two suggestions start with "dac", so typing "Đắc" should give two rows; s3 does not.
        putSuggestion("s1", "dac nhan tam", "Đắc Nhân Tâm", 2);
        putSuggestion("s2", "dac biet", "Đặc biệt", 1);
        putSuggestion("s3", "nha gia kim", "Nhà Giả Kim", 1);
        openSearch();
        searchView().setQuery("Đắc", false);
        TestApp.until(() -> searchView().getSuggestionsAdapter() != null
                && searchView().getSuggestionsAdapter().getCount() == 2, 5000);
        // The platform SearchView's inner text field; its item-click listener is called directly
        // with position 1.
        AutoCompleteTextView box = root.findViewById(searchView().getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        box.getOnItemClickListener().onItemClick(null, null, 1, 1);
        TestApp.run(1500);
        assertEquals("Đắc Nhân Tâm", searchView().getQuery().toString());
        expectTitles("Đắc Nhân Tâm");
    }

    /** The mic starts the speech recognizer and its first result becomes the keyword. */
    @Test
    public void voiceSearch() {
        openSearch();
        root.findViewById(R.id.btnVoice).performClick();
        // Captures the recognizer request; pausing, delivering the result and resuming mimics
        // returning from the recognizer.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("nhân tâm", "nhan tam")));
        controller.pause();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, spoken);
        controller.resume();
        TestApp.run(1500);
        assertEquals("nhân tâm", searchView().getQuery().toString());
        expectTitles("Đắc Nhân Tâm");
    }

    /** The idle book tab lists popular and recent keywords; a tap searches it. */
    @Test
    public void topAndRecentKeywords() {
        openSearch();
        RecyclerView top = bookPage().findViewById(R.id.recyclerViewTopKeyword);
        RecyclerView recent = bookPage().findViewById(R.id.recyclerViewRecentKeyword);
        // Both lists show the keyword seeded in setup.
        assertTrue(TestApp.texts(top).contains("nhân tâm"));
        assertTrue(TestApp.texts(recent).contains("nhân tâm"));
        top.getChildAt(0).findViewById(R.id.layoutKeyword).performClick();
        TestApp.run(1500);
        assertEquals("nhân tâm", searchView().getQuery().toString());
        expectTitles("Đắc Nhân Tâm");
    }

    /** A signed-in search that finds books is counted in the keyword database. */
    @Test
    public void recordKeywordStatistics() {
        TestApp.signIn("seeker@example.com");
        openSearch();
        // The trailing space is expected to be trimmed: the id hashes "book_Tuyển tập" without it.
        submit("Tuyển tập ");
        String id = DataUtils.MD5Hash("book_Tuyển tập");
        TestApp.until(() -> keyword(id).exists(), 5000);
        assertEquals("Tuyển tập", keyword(id).child("name").getValue());
        // Search counts are stored negated: one search gives -1, a second gives -2.
        assertEquals(-1L, ((Number) keyword(id).child("search_count").getValue()).longValue());
        // Clearing the box in between makes the second submit a fresh search of the same keyword.
        submit("");
        submit("Tuyển tập");
        TestApp.until(() -> ((Number) keyword(id).child("search_count").getValue()).longValue() == -2L, 5000);
    }

    /** A search with no result shows "no data", is kept as a failed keyword when the setting asks, and a cleared box returns to the keywords. */
    @Test
    public void emptyResultAndClearedBox() {
        Map<String, String> config = new HashMap<>();
        // Enables collecting failed keywords; the finally block publishes the plain config again.
        config.put("common_config", "{\"SETTING_COLLECT_FAILED_KEYWORD\":true}");
        publish(config);
        try {
            TestApp.until(() -> ConfigCacheService.hasSettingKey("SETTING_COLLECT_FAILED_KEYWORD"), 5000);
            openSearch();
            submit("xyz");
            assertTrue(TestApp.texts(bookPage()).contains("No data"));
            // The failed keyword is stored in Firestore user_keyword_failed under the MD5 of
            // "book_xyz".
            TestApp.until(() -> TestApp.getDoc("user_keyword_failed", DataUtils.MD5Hash("book_xyz")) != null, 5000);
            assertEquals("xyz", TestApp.getDoc("user_keyword_failed", DataUtils.MD5Hash("book_xyz")).get("name"));
            submit("");
            // A cleared box returns the book tab to its idle keyword lists.
            TestApp.until(() -> TestApp.texts(bookPage()).contains("nhân tâm"), 5000);
        } finally {
            publish(PLAIN_CONFIG);
        }
    }

    /** Keywords are not recorded for a signed-out user, with the privacy switch off, or in review mode. */
    @Test
    public void keywordNotRecordedBehindGates() {
        FirebaseAuth.getInstance().signOut();
        searchUnrecorded("Nhà giả", "Nhà Giả Kim");

        TestApp.signIn("gated@example.com");
        // Toggled twice, before and after, so the privacy switch ends as it began.
        togglePrivacySharing();
        try {
            searchUnrecorded("Nhân", "Đắc Nhân Tâm");
        } finally {
            togglePrivacySharing();
        }

        Map<String, Object> book = putBook("b5", "Thuật Đọc Nhanh", "epub", "vi", 1, 1);
        book.put("copyright", true);
        TestApp.putDoc("book", "b5", book);
        publish(Collections.singletonMap("filter_copyright_condition",
                "[{\"appVersion\":\"" + AppUtils.getVersion() + "\",\"filterEnable\":true}]"));
        try {
            TestApp.until(() -> ConfigCacheService.isFilterCopyright(AppUtils.getVersion()), 5000);
            searchUnrecorded("Thuật", "Thuật Đọc Nhanh");
        } finally {
            publish(PLAIN_CONFIG);
            // Waits until the filter reads off again so later tests see the plain state.
            TestApp.until(() -> !ConfigCacheService.isFilterCopyright(AppUtils.getVersion()), 5000);
        }
    }

    /**
     * The caller sets the sign-in and privacy state. Ends with close so the next openSearch starts
     * a fresh screen.
     */
    private void searchUnrecorded(String query, String found) {
        openSearch();
        submit(query);
        expectTitles(found);
        TestApp.run(1000);
        assertFalse(keyword(DataUtils.MD5Hash("book_" + query)).exists());
        close();
    }

    private static void togglePrivacySharing() {
        // Opened with a bare Intent, clicked once and destroyed at once.
        ActivityController<PrivacySettingActivity> privacy = TestApp.start(PrivacySettingActivity.class, new Intent());
        privacy.get().findViewById(R.id.btnEnableSharingSearchKeyword).performClick();
        privacy.pause().stop().destroy();
    }

    // --- helpers ---

    private void openSearch() {
        controller = TestApp.startMain();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_search);
        TestApp.run(1500);
        root = SearchFragment.getInstance().getView();
        // Clears the box so the screen starts in its idle keyword state.
        searchView().setQuery("", false);
        TestApp.run(500);
    }

    private SearchView searchView() {
        return root.findViewById(R.id.searchView);
    }

    private void submit(String query) {
        // Passing true submits the query, as pressing search would.
        searchView().setQuery(query, true);
        TestApp.run(500);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        TestApp.run(500);
    }

    /** Runs the app until the book tab lists these titles (result threads are real threads). */
    private void expectTitles(String... expected) {
        // Polls every 100 ms for up to 10 s, then asserts, so a failure reports the last titles
        // seen.
        List<String> want = Arrays.asList(expected);
        long end = System.currentTimeMillis() + 10000;
        while (!want.equals(titles(bookPage())) && System.currentTimeMillis() < end) {
            TestApp.run(100);
        }
        assertEquals(want, titles(bookPage()));
    }

    private View page(int index) {
        // ViewPager2 tags its pages "f" plus the item id.
        Fragment page = SearchFragment.getInstance().getChildFragmentManager().findFragmentByTag("f" + index);
        assertNotNull(page);
        return page.getView();
    }

    private View bookPage() {
        return page(0);
    }

    private static RecyclerView rows(View page) {
        return page.findViewById(R.id.recyclerView);
    }

    private static List<String> titles(View page) {
        List<String> out = new ArrayList<>();
        RecyclerView list = rows(page);
        // A hidden list, or a hidden parent, counts as no titles, as in the "no data" state.
        if (list.getVisibility() != View.VISIBLE || ((View) list.getParent()).getVisibility() != View.VISIBLE) {
            return out;
        }
        // Forces a measure and layout 1080 wide and 20000 tall so every row is bound as a child
        // before the titles are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        return out;
    }

    /**
     * Returns the stored map so a caller can add fields and put the document again, as done for
     * b5.
     */
    private static Map<String, Object> putBook(String id, String name, String type, String lang, long favourites, long time) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("name", name);
        // Both keyword forms Normalizer builds from the name are stored with the book.
        m.put("keywords", Arrays.asList(Normalizer.buildSequenceKeyword(name)));
        m.put("exact_keywords", Arrays.asList(Normalizer.buildExactKeyword(name)));
        m.put("statistic", Collections.singletonMap("favorite_count", favourites));
        m.put("time", time);
        m.put("book_type", type);
        m.put("lang", lang);
        m.put("category", Collections.singletonMap("name", "Sách"));
        m.put("supplementCategories", Collections.emptyList());
        TestApp.putDoc("book", id, m);
        return m;
    }

    /**
     * Writes a suggestion under book/<id> in the suggestion database with its searchable text, raw
     * display text and weight.
     */
    private static void putSuggestion(String id, String text, String raw, int weight) {
        Map<String, Object> m = new HashMap<>();
        m.put("text", text);
        m.put("rawText", raw);
        m.put("weight", weight);
        FirebaseDatabase.getInstance(RealtimeSuggestionServiceFactory.DB_URL).getReference().child("book").child(id).updateChildren(m);
    }

    private static com.google.firebase.database.DatabaseReference keywordDb() {
        return FirebaseDatabase.getInstance(RealtimeKeywordServiceFactory.DB_URL).getReference();
    }

    private static DataSnapshot keyword(String id) {
        return result(keywordDb().child("keyword_book").child("month_" + DateTimeUtils.currentMonth()).child(id).get());
    }

    /**
     * Waits up to 5 s for the task to complete before reading its result.
     */
    private static <T> T result(Task<T> task) {
        TestApp.until(task::isComplete, 5000);
        return task.getResult();
    }

    /**
     * Baseline values for the two config keys the tests change.
     */
    private static final Map<String, String> PLAIN_CONFIG = new HashMap<>();

    static {
        PLAIN_CONFIG.put("common_config", "{}");
        PLAIN_CONFIG.put("filter_copyright_condition", "[]");
    }

    private static void publish(Map<String, String> values) {
        // Copies PLAIN_CONFIG so it stays unchanged, and layers the given values on top.
        // Publishing PLAIN_CONFIG alone therefore resets both keys.
        Map<String, String> all = new HashMap<>(PLAIN_CONFIG);
        all.putAll(values);
        FirebaseRemoteConfig.getInstance().publish(all);
        TestApp.run(1500);
    }
}
