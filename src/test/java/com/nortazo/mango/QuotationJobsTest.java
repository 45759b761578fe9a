/*
 * Robolectric tests for the quotation screens: slideshow, subject letters and lists, author lists,
 * the star chart, the detail screen and the mode that filters content out. Before each test, data
 * seeds three quotations (two of book_type quotations and one poem), two subjects under the
 * SUBJECTS parent with letters A and B, and two alphabet documents. Screens open through open or
 * openStarted, and openStarted takes the intent TestApp.startedScreen finds for the class, so a
 * click that starts it must come first. close destroys every recorded controller and resets the
 * event bus through TestApp, so no screen or subscription carries into the next test.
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
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.ui.quotations.activity.chart.QuotationChartActivity;
import com.nortazo.mango.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.mango.ui.quotations.activity.home.QuotationsSlideShowActivity;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsAlphabetActivity;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsSubjectActivity;
import com.nortazo.mango.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Quotations jobs (81-85): slideshow, subjects, subject/author lists, chart and detail. */
@RunWith(RobolectricTestRunner.class)
public class QuotationJobsTest {

    /**
     * The parent id given to both seeded subjects and to each quotation's supplementCategories, so
     * the subject screens can find them.
     */
    private static final String SUBJECTS = QuotationsSubjectActivity.CHU_DE_PARENT_ID;
    /**
     * The exact quotation texts that the asserts compare against the visible texts.
     */
    private static final String LEARN = "Học, học nữa, học mãi";
    private static final String OLD = "Ôn cố nhi tri tân";

    /**
     * Controllers in start order. subjectAndAuthorListShowTheirQuotations reads the first one back
     * as opened.get(0).
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void data() {
        FirebaseAuth.getInstance().signOut();
        // q1 has time 100 and 5 stars, q2 has time 200 and 9 stars, and the poem q3 has 50 stars.
        // Because the poem outranks both, the tests can show that poems are left out of the chart
        // and the lists.
        putQuote("q1", LEARN, "quotations", 100, 5, "s-ban", Map.of("id", "a1", "name", "Lenin"));
        putQuote("q2", OLD, "quotations", 200, 9, "s-an",
                Map.of("id", "a2", "name", "Khổng Tử", "description", "Nhà giáo dục"));
        putQuote("q3", "Một bài thơ", "poem", 300, 50, "s-ban", Map.of("id", "a1", "name", "Lenin"));
        putSubject("s-an", "An lạc", "A");
        putSubject("s-ban", "Bạn bè", "B");
        // B is stored before A, so the A-before-B order asserted later comes from the screen's own
        // ordering.
        TestApp.putDoc("quotations_alphabet", "B", Map.of("id", "B", "name", "B"));
        TestApp.putDoc("quotations_alphabet", "A", Map.of("id", "A", "name", "A"));
    }

    private static void putQuote(String id, String text, String type, long time, long stars, String subject,
                                 Map<String, Object> author) {
        // A negative stars value leaves out the statistic map altogether. The subject id goes into
        // both all_category_ids and a supplementCategories entry with parent SUBJECTS and type
        // subject.
        Map<String, Object> q = new HashMap<>();
        q.put("id", id);
        q.put("description", text);
        q.put("book_type", type);
        q.put("time", time);
        q.put("author", author);
        if (stars >= 0) { // below 0: no statistic yet
            q.put("statistic", Map.of("favorite_count", stars));
        }
        q.put("all_category_ids", List.of(subject));
        q.put("supplementCategories", List.of(Map.of("id", subject, "parent_id", SUBJECTS, "type", "subject")));
        TestApp.putDoc("quotations", id, q);
    }

    private static void putSubject(String id, String name, String letter) {
        // Both subjects get weight 1 and the same parent and type, and they differ only in name
        // and alphabet letter.
        TestApp.putDoc("category", id, Map.of("id", id, "name", name, "parent_id", SUBJECTS, "type", "subject",
                "alphabet", letter, "weight", 1));
    }

    @After
    public void close() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        // Clearing the list keeps a later test from trying to close controllers it never opened.
        opened.clear();
        TestApp.resetEventBus();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = TestApp.start(screen, intent);
        opened.add(c);
        return c.get();
    }

    private <T extends Activity> T openStarted(Class<T> screen) {
        return open(screen, TestApp.startedScreen(screen));
    }

    private MainActivity main() {
        ActivityController<MainActivity> c = TestApp.startMain();
        opened.add(c);
        return c.get();
    }

    /** The slideshow as the home tab's "Quotations" tile opens it. */
    private QuotationsSlideShowActivity slideshow() {
        // Opens the slideshow directly with an empty Bundle of extras, the same way the home tile
        // opens it, so tests can start from its navigation tiles.
        return open(QuotationsSlideShowActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                QuotationsSlideShowActivity.class).putExtras(new android.os.Bundle()));
    }

    private static void waitFor(Activity a, String text) {
        // Polls the activity's texts for up to 5000 ms until the exact text appears.
        TestApp.until(() -> TestApp.texts(a).contains(text), 5000);
    }

    private static View row(Activity a, int list, int position) {
        return ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void menu(int item) {
        // Unlike ProfileJobsTest's helper, this one calls the listener and waits no time
        // afterwards.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void homeTileOpensTheSlideshowOfNewestQuotations() {
        MainActivity main = main();
        main.findViewById(R.id.layoutNavDanhNgon).performClick();
        QuotationsSlideShowActivity s = openStarted(QuotationsSlideShowActivity.class);
        // Waiting for the author line "- Lenin" makes sure the slides are bound before the texts
        // are read.
        waitFor(s, "- Lenin");
        List<String> texts = TestApp.texts(s);
        assertTrue(texts.contains(LEARN) && texts.contains(OLD));
        assertFalse(texts.contains("Một bài thơ"));
        ViewPager2 pager = s.findViewById(R.id.highlightContainer);
        // The pager's first child is its internal RecyclerView, and the holder at position 0 is
        // the slide shown first.
        View current = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(0, pager.getCurrentItem());
        current.findViewById(R.id.btnNext).performClick();
        TestApp.until(() -> pager.getCurrentItem() == 1, 5000);
    }

    @Test
    public void subjectTileListsLettersThenTheSubjectsOfALetter() {
        slideshow().findViewById(R.id.layoutNavChuDe).performClick();
        QuotationsAlphabetActivity letters = openStarted(QuotationsAlphabetActivity.class);
        waitFor(letters, "B");
        List<String> texts = TestApp.texts(letters);
        assertTrue(texts.indexOf("A") < texts.indexOf("B"));
        // Row 1 of the letter list is B. Its subject screen must show Bạn bè with the header
        // "Subjects: B" and leave out An lạc, which belongs to A.
        row(letters, R.id.dataRecyclerView, 1).findViewById(R.id.layoutCatName).performClick();
        QuotationsSubjectActivity subjects = openStarted(QuotationsSubjectActivity.class);
        waitFor(subjects, "Bạn bè");
        assertTrue(TestApp.texts(subjects).contains("Subjects: B"));
        assertFalse(TestApp.texts(subjects).contains("An lạc"));
    }

    @Test
    public void subjectAndAuthorListShowTheirQuotations() {
        // Opens the subject list for letter B directly, so row 0 is Bạn bè (s-ban).
        open(QuotationsSubjectActivity.class, new Intent(RuntimeEnvironment.getApplication(), QuotationsSubjectActivity.class)
                .putExtra("parentId", SUBJECTS).putExtra("categoryType", "subject").putExtra("alphabet", "B"));
        row(opened.get(0).get(), R.id.dataRecyclerView, 0).findViewById(R.id.layoutCatName).performClick();
        QuotationsSubjectDetailActivity list = openStarted(QuotationsSubjectDetailActivity.class);
        waitFor(list, LEARN);
        // The s-ban list holds q1 but not q2. The author click on the detail screen then lists the
        // quotations of author a1.
        assertTrue(TestApp.texts(list).contains("Subjects: Bạn bè"));
        assertFalse(TestApp.texts(list).contains(OLD));

        row(list, R.id.recyclerView, 0).findViewById(R.id.layoutContent).performClick();
        QuotationsDetailActivity detail = openStarted(QuotationsDetailActivity.class);
        detail.findViewById(R.id.txtAuthor).performClick();
        QuotationsSubjectDetailActivity byAuthor = openStarted(QuotationsSubjectDetailActivity.class);
        waitFor(byAuthor, LEARN);
        assertTrue(TestApp.texts(byAuthor).contains("Author: Lenin"));
    }

    @Test
    public void chartRanksQuotationsByStars() {
        slideshow().findViewById(R.id.layoutNavBxh).performClick();
        QuotationChartActivity chart = openStarted(QuotationChartActivity.class);
        waitFor(chart, LEARN);
        List<String> texts = TestApp.texts(chart);
        // q2 with 9 stars ranks above q1 with 5, and the poem is missing despite its 50 stars.
        assertTrue(texts.indexOf(OLD) < texts.indexOf(LEARN));
        assertTrue(texts.contains("9") && texts.contains("5"));
        assertFalse(texts.contains("Một bài thơ"));
    }

    @Test
    public void detailFavouriteCopyShareAndAuthor() {
        main();
        QuotationChartActivity chart = open(QuotationChartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuotationChartActivity.class));
        waitFor(chart, OLD);
        // Row 0 of the chart is q2, the quotation with the most stars that is not a poem.
        row(chart, R.id.recyclerView, 0).findViewById(R.id.layoutContent).performClick();
        // The intent carrying the quotations extra is kept, so the same detail can be opened again
        // after sign-in.
        Intent toDetail = TestApp.started(i -> i.hasExtra("quotations"));
        QuotationsDetailActivity d = open(QuotationsDetailActivity.class, toDetail);
        assertTrue(TestApp.texts(d).containsAll(List.of(OLD, "Khổng Tử", "Nhà giáo dục", "9")));

        d.findViewById(R.id.btnFavourite).performClick();
        // Without a user, the favourite button starts LoginActivity instead of saving anything.
        assertNotNull(TestApp.started(i -> i.getComponent().getClassName().equals(LoginActivity.class.getName())));

        TestApp.signIn("quote.reader@example.com");
        QuotationsDetailActivity shown = open(QuotationsDetailActivity.class, toDetail);
        // The test waits until the button is clickable before each click, since a click that comes
        // too early would not count.
        TestApp.until(() -> shown.findViewById(R.id.btnFavourite).isClickable(), 5000);
        shown.findViewById(R.id.btnFavourite).performClick();
        TestApp.until(() -> !favourites().isEmpty(), 5000);
        Map<String, Object> fav = favourites().get(0);
        // The favourite document stores quotationsId q2 and the signed-in uid as user.id. The
        // first star raises q2 from 9 to 10.
        assertEquals("q2", fav.get("quotationsId"));
        assertEquals(FirebaseAuth.getInstance().getUid(), ((Map<?, ?>) fav.get("user")).get("id"));
        TestApp.until(() -> TestApp.texts(shown).contains("10"), 5000);
        assertEquals(10L, stars("q2"));

        TestApp.until(() -> shown.findViewById(R.id.btnFavourite).isClickable(), 5000);
        shown.findViewById(R.id.btnFavourite).performClick();
        TestApp.until(() -> favourites().isEmpty(), 5000);
        TestApp.until(() -> shown.findViewById(R.id.btnFavourite).isClickable(), 5000);
        shown.findViewById(R.id.btnFavourite).performClick();
        TestApp.until(() -> !favourites().isEmpty(), 5000);
        TestApp.run(500);
        // the star count rises once a day per quotation
        assertEquals(10L, stars("q2"));

        shown.findViewById(R.id.layoutContent).performLongClick();
        menu(R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) shown.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the quotation, a blank line and "- " followed by the author name.
        assertEquals(OLD + "\n\n- Khổng Tử", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shown.findViewById(R.id.layoutChiaSe).performClick();
        menu(R.id.btnCopyText);
        Intent share = TestApp.started(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the quotation, a blank line, the author name and the author
        // description on its own line.
        assertEquals(OLD + "\n\nKhổng Tử\nNhà giáo dục", share.getStringExtra(Intent.EXTRA_TEXT));

        shown.findViewById(R.id.txtAuthor).performClick();
        assertEquals("a2", openStarted(AuthorDetailActivity.class).getIntent().getStringExtra("authorId"));

        // a quotation with no statistic yet gets its first star
        putQuote("q4", "Chưa có sao", "quotations", 150, -1, "s-an", Map.of("id", "a2", "name", "Khổng Tử"));
        QuotationsSubjectDetailActivity list = open(QuotationsSubjectDetailActivity.class, new Intent(shown,
                QuotationsSubjectDetailActivity.class).putExtra("categoryId", "s-an").putExtra("title", "An lạc")
                .putExtra("prefix", "Subjects"));
        waitFor(list, "Chưa có sao");
        // q4 has time 150 and q2 has time 200, and the s-an list shows q4 at row 1 after q2.
        row(list, R.id.recyclerView, 1).findViewById(R.id.layoutContent).performClick();
        QuotationsDetailActivity unstarred = openStarted(QuotationsDetailActivity.class);
        TestApp.until(() -> unstarred.findViewById(R.id.btnFavourite).isClickable(), 5000);
        unstarred.findViewById(R.id.btnFavourite).performClick();
        // Waits until the screen shows 1 and then checks that the stored statistic holds 1 for q4.
        TestApp.until(() -> "1".contentEquals(((TextView) unstarred.findViewById(R.id.txtFavourite)).getText()), 5000);
        assertEquals(1L, stars("q4"));
    }

    private static Object stars(String id) {
        // Returns the stored count without converting it, so callers compare it against long
        // values such as 10L.
        return ((Map<?, ?>) TestApp.getDoc("quotations", id).get("statistic")).get("favorite_count");
    }

    private static List<Map<String, Object>> favourites() {
        return TestApp.docs("user_favourite_quotations");
    }

    @Test
    public void reviewModeHidesTheTileAndEmptiesTheLists() {
        // Enables the filter for appVersion 1.0.0 and waits until ConfigCacheService reports it.
        // The finally block publishes an empty list and waits for the flag to clear, so later
        // tests run without the filter.
        FirebaseRemoteConfig.getInstance().publish(Map.of("filter_copyright_condition",
                "[{\"appVersion\":\"1.0.0\",\"filterEnable\":true}]"));
        TestApp.until(() -> ConfigCacheService.isFilterCopyright("1.0.0"), 5000);
        try {
            MainActivity main = main();
            ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
            TestApp.run(1000);
            assertEquals(View.GONE, main.findViewById(R.id.layoutNavDanhNgon).getVisibility());
            QuotationsSubjectDetailActivity list = open(QuotationsSubjectDetailActivity.class,
                    new Intent(main, QuotationsSubjectDetailActivity.class).putExtra("categoryId", "s-an")
                            .putExtra("title", "An lạc").putExtra("prefix", "Subjects"));
            // With the filter on, the An lạc list shows its no-data view even though q2 is stored
            // under s-an.
            TestApp.until(() -> list.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE, 5000);
        } finally {
            FirebaseRemoteConfig.getInstance().publish(Map.of("filter_copyright_condition", "[]"));
            TestApp.until(() -> !ConfigCacheService.isFilterCopyright("1.0.0"), 5000);
        }
    }
}
