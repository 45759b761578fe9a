/*
 * Robolectric tests that start the app, tap a home shortcut, check that the sent Intent names the
 * expected screen, then start that screen with the same Intent and wait for seeded data to appear.
 * A static flag limits seeding of Firestore documents and day and week star counts to the first
 * test that runs, so every test reads the same records; tests run in name order. Each controller
 * opened through the helpers is kept in a list and torn down after every test. Loading is
 * asynchronous, so helpers poll the visible texts of an activity, fragment or dialog with a time
 * limit instead of asserting at once.
 */
package com.nortazo.mango;

import static com.nortazo.mango.BookDetailJobsTest.pick;
import static com.nortazo.mango.HomeBrowseJobsTest.book;
import static com.nortazo.mango.HomeBrowseJobsTest.dialog;
import static com.nortazo.mango.HomeBrowseJobsTest.doc;
import static com.nortazo.mango.HomeBrowseJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.activity.authordetail.AuthorDetailActivity;
import com.nortazo.mango.ui.activity.bookdetail.comment.BookCommentBottomDialog;
import com.nortazo.mango.ui.activity.bookrelated.CategoryFilterDialog;
import com.nortazo.mango.ui.activity.bookrelated.recent.RecentFragment;
import com.nortazo.mango.ui.activity.bookrelated.top.TopFragment;
import com.nortazo.mango.ui.home.all.AllFragment;
import com.nortazo.mango.ui.home.all.ShowMoreMenuBottomDialog;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailActivity;
import com.nortazo.mango.utils.DateTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The screens that the home tab's shortcuts open, started with the
 * Intent that the tap sends, against data put in once through Firestore and the app's service.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeBrowseScreensTest {

    /**
     * JUnit builds a new instance for each test method, so the flag must be static for seed to
     * return early after the first run.
     */
    private static boolean seeded;
    /**
     * Every controller started through open or start, in start order, including MainActivity;
     * close tears down each one after the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void seed() throws Exception {
        if (seeded) {
            return;
        }
        seeded = true;
        // shortcutBookList expects An before Binh on the Recent tab and Binh before An on Top, so
        // these two records must produce those opposite orders.
        TestApp.putDoc("book", "an", book("an", "An", "epub", 30, 1, "cat-kt"));
        TestApp.putDoc("book", "binh", book("binh", "Binh", "epub", 10, 8, "cat-ls"));
        // The type and first CATEGORY_TODAY category let this book appear in the Study English hub
        // while the Books list, which expects only An and Binh, leaves it out.
        TestApp.putDoc("book", "eng", book("eng", "Eng Book", "summary_epub", 5, 0, StudyEnglishActivity.CATEGORY_TODAY.get(0)));
        Map<String, Object> poem = book("tho", "Truyen Kieu", "poem", 50, 3, "cat-tho");
        // The nested author links this book to a1, so the author screen's books tab shows it and
        // the chart row shows Nguyen Du after the title.
        poem.put("author", doc("id", "a1", "name", "Nguyen Du"));
        TestApp.putDoc("book", "tho", poem);
        // The reels test later reads a book's name back from the store, so this second write to
        // the same id is expected to add the description without dropping the earlier fields.
        for (String id : Arrays.asList("an", "binh", "eng", "tho")) {
            TestApp.putDoc("book", id, doc("description", "<p>Mo ta</p>"));
        }
        // Both cat-ls and cat-kt carry the epub filter type and are offered in the Books filter
        // dialog.
        TestApp.putDoc("category_filter", "cat-ls", doc("id", "cat-ls", "name", "Lịch sử", "filter_type", "BOOK_TYPE_EPUB", "weight", 1));
        TestApp.putDoc("category_filter", "cat-kt", doc("id", "cat-kt", "name", "Kinh tế", "filter_type", "BOOK_TYPE_EPUB", "weight", 2));
        // The audio filter type keeps this category out of the epub filter dialog, which
        // filterByCategory checks with assertNull.
        TestApp.putDoc("category_filter", "cat-am", doc("id", "cat-am", "name", "Âm nhạc", "filter_type", "BOOK_TYPE_AUDIO", "weight", 1));
        // Its parent is the TOEIC id, so the TOEIC tile in Study English lists it as a child
        // category.
        TestApp.putDoc("category", "toeic-1", doc("id", "toeic-1", "name", "Toeic 500", "parent_id", StudyEnglishActivity.CATEGORY_TOEIC, "weight", 1));
        String sgk = AllFragment.CATEGORY_SGK.get(0);
        // The first SGK id with no parent, shown by the textbook group from the more sheet.
        TestApp.putDoc("category", sgk, doc("id", sgk, "name", "Toan 1", "parent_id", null, "weight", 1));
        // a1 has a description with markup, which the author screen shows as plain Nha tho; a2 has
        // none, so the authors page omits it and its detail shows the no-data label.
        TestApp.putDoc("author", "a1", doc("id", "a1", "name", "Nguyen Du", "description", "Nha <b>tho</b>"));
        TestApp.putDoc("author", "a2", doc("id", "a2", "name", "Vo Danh"));
        TestApp.putDoc("extend_book_config", "x1", doc("id", "x1", "name", "Site Doc", "url", "https://example.org/read", "weight", 900));
        // Three collections set the list orders: u1 is older (10) with 1 favourite, u2 newer (20)
        // with 0, u3 private yet newest with the most favourites, so its absence proves the
        // exclusion in both orders.
        TestApp.putDoc("user_collection", "u1", doc("id", "u1", "name", "Tuyen Tap Hay", "publicAccess", "public_mode", "time", 10,
                "statistic", doc("favorite_count", 1), "user", doc("id", "x", "name", "Lan")));
        TestApp.putDoc("user_collection", "u2", doc("id", "u2", "name", "Tap Moi", "publicAccess", "public_mode", "time", 20,
                "statistic", doc("favorite_count", 0), "user", doc("id", "x", "name", "Lan")));
        TestApp.putDoc("user_collection", "u3", doc("id", "u3", "name", "Rieng Tu", "publicAccess", "private_mode", "time", 30,
                "statistic", doc("favorite_count", 5), "user", doc("id", "x", "name", "Lan")));
        // The star calls run on a separate thread and join makes seed wait for it, so the counts
        // exist before any test opens the chart.
        Thread stars = new Thread(() -> {
            try {
                // Today's key gets tho 2 and an 1, plus 5 for an id with no book; the chart must
                // rank tho first and drop the unknown id, leaving two rows.
                String day = "top_day_" + DateTimeUtils.currentDay();
                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addStar(day, "tho", 2);
                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addStar(day, "an", 1);
                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addStar(day, "removed", 5);
                // Only binh gets a star for the current week, so the week tab shows Binh and not
                // An.
                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addStar("top_week_" + DateTimeUtils.currentWeek(), "binh", 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        stars.start();
        stars.join();
    }

    @After
    public void close() {
        for (ActivityController<?> controller : started) {
            // Each controller is pushed through pause, stop and destroy so no activity from one
            // test stays live into the next.
            controller.pause().stop().destroy();
        }
        // Clearing keeps the next test from tearing down controllers that are already destroyed.
        started.clear();
    }

    /** Starts the app, taps a home shortcut and opens the screen with the Intent it sent. */
    private <T extends Activity> T open(Class<T> screen, int shortcut) {
        ActivityController<MainActivity> main = TestApp.startMain();
        started.add(main);
        Intent intent = tap(main.get().findViewById(shortcut));
        // Checking the target class before starting the screen fails the test when a shortcut
        // opens the wrong activity, rather than later on a missing view.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Every screen is recorded in started so close can destroy it.
        ActivityController<T> controller = TestApp.start(screen, intent);
        started.add(controller);
        return controller.get();
    }

    private static List<String> texts(Activity activity) {
        return TestApp.texts(activity);
    }

    private static void await(Activity activity, String text) {
        // Polls the activity's visible texts until the text shows or the 5000 limit runs out.
        TestApp.until(() -> texts(activity).contains(text), 5000);
    }

    private static View find(Activity activity, String text) {
        return TestApp.viewWithText(activity.getWindow().getDecorView(), text);
    }

    private static List<String> tab(FragmentActivity activity, Class<? extends Fragment> type) {
        // Matches the exact fragment class and needs a created view; otherwise an empty list comes
        // back, so a polling caller keeps waiting rather than failing at once.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type && f.getView() != null) {
                return TestApp.texts(f.getView());
            }
        }
        return new ArrayList<>();
    }

    private static List<String> books(FragmentActivity activity, Class<? extends Fragment> type) {
        List<String> names = new ArrayList<>(tab(activity, type));
        // Keeps only known book titles in their shown order, dropping labels and counts, so equals
        // can compare the visible order of books.
        names.retainAll(Arrays.asList("An", "Binh", "Truyen Kieu", "Eng Book"));
        return names;
    }

    /** The Books shortcut lists the epub books, newest first, and by favourites on the Top tab. */
    @Test
    public void shortcutBookList() {
        BookRelatedActivity screen = open(BookRelatedActivity.class, R.id.layoutNavSach);
        // Recent lists An then Binh; Eng Book and Truyen Kieu are not epub and must be absent.
        TestApp.until(() -> books(screen, RecentFragment.class).equals(Arrays.asList("An", "Binh")), 5000);
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 is Top, where Binh with more favourites comes before An.
        TestApp.until(() -> books(screen, TopFragment.class).equals(Arrays.asList("Binh", "An")), 5000);
    }

    /** Picking a category of the book type in the filter narrows both tabs; clearing it restores them. */
    @Test
    public void filterByCategory() {
        BookRelatedActivity screen = open(BookRelatedActivity.class, R.id.layoutNavSach);
        // Waiting for both books makes sure the list has loaded before the filter is applied.
        TestApp.until(() -> books(screen, RecentFragment.class).size() == 2, 5000);
        View filterDialog = filterDialog(screen);
        assertNull(TestApp.viewWithText(filterDialog, "Âm nhạc"));
        ((View) TestApp.viewWithText(filterDialog, "Lịch sử").getParent()).performClick();
        // Lets the row click settle before the search button applies the choice.
        TestApp.run(300);
        filterDialog.findViewById(R.id.layoutSearch).performClick();
        // Lịch sử is cat-ls, held only by Binh, so both tabs narrow to Binh.
        TestApp.until(() -> books(screen, RecentFragment.class).equals(Arrays.asList("Binh")), 5000);
        TestApp.until(() -> books(screen, TopFragment.class).equals(Arrays.asList("Binh")), 5000);
        TestApp.run(600);
        // The label counts the applied categories: one chosen gives Filter (1).
        assertEquals("Filter (1)", ((TextView) screen.findViewById(R.id.txtFilter)).getText().toString());
        // Reopening the dialog, clearing and applying restores the unfiltered Recent list.
        filterDialog = filterDialog(screen);
        filterDialog.findViewById(R.id.layoutClear).performClick();
        filterDialog.findViewById(R.id.layoutSearch).performClick();
        TestApp.until(() -> books(screen, RecentFragment.class).equals(Arrays.asList("An", "Binh")), 5000);
    }

    /** The filter dialog narrows its categories to the typed text; closing it without applying changes nothing. */
    @Test
    public void filterDialogSearchAndCancel() {
        BookRelatedActivity screen = open(BookRelatedActivity.class, R.id.layoutNavSach);
        TestApp.until(() -> books(screen, RecentFragment.class).size() == 2, 5000);
        View filterDialog = filterDialog(screen);
        ((SearchView) filterDialog.findViewById(R.id.searchView)).setQuery("kinh", false);
        // The query kinh matches Kinh tế but not Lịch sử, so only one category row stays.
        TestApp.until(() -> TestApp.texts(filterDialog).contains("Kinh tế") && !TestApp.texts(filterDialog).contains("Lịch sử"), 3000);
        ((View) TestApp.viewWithText(filterDialog, "Kinh tế").getParent()).performClick();
        // Closing without the search button discards the choice, so both books remain and the
        // label stays plain Filter.
        filterDialog.findViewById(R.id.layoutClose).performClick();
        TestApp.run(1000);
        assertEquals(2, books(screen, RecentFragment.class).size());
        assertEquals("Filter", ((TextView) screen.findViewById(R.id.txtFilter)).getText().toString());
    }

    private static View filterDialog(BookRelatedActivity screen) {
        // The dialog's categories load asynchronously, so the helper waits until the dialog exists
        // and Kinh tế has appeared before returning its view.
        screen.findViewById(R.id.layoutFilter).performClick();
        TestApp.until(() -> dialog(screen, CategoryFilterDialog.class) != null
                && TestApp.texts(dialog(screen, CategoryFilterDialog.class).getView()).contains("Kinh tế"), 5000);
        return dialog(screen, CategoryFilterDialog.class).getView();
    }

    /** The clickable row that holds a shown text. */
    private static View row(Activity activity, String text, int rowId) {
        // Climbs from the view showing the text up through its parents to the ancestor with rowId;
        // the text must sit inside such a row.
        View view = find(activity, text);
        while (view.getId() != rowId) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A Study English tile lists the child categories of its parent; a more-sheet group lists its categories. */
    @Test
    public void childCategoriesAndGroup() {
        StudyEnglishActivity english = open(StudyEnglishActivity.class, R.id.layoutNavHocTiengAnh);
        // Starts the screen from the Intent sent by the TOEIC tile.
        CategoryDetailActivity detail = start(CategoryDetailActivity.class, tap(english.findViewById(R.id.layoutNavToeic)));
        await(detail, "Toeic 500");
        assertTrue(texts(detail).contains("Genre: TOEIC"));
        // MainActivity started by open is still live, and its more shortcut opens the bottom
        // sheet.
        MainActivity main = MainActivity.mainActivityInstance;
        main.findViewById(R.id.layoutNavShowMore).performClick();
        TestApp.until(() -> dialog(main, ShowMoreMenuBottomDialog.class) != null, 5000);
        Intent intent = tap(dialog(main, ShowMoreMenuBottomDialog.class).getView().findViewById(R.id.layoutNavSgk));
        CategoryGroupActivity group = start(CategoryGroupActivity.class, intent);
        await(group, "Toan 1");
        assertTrue(texts(group).contains("Genre: Textbooks"));
    }

    /** The reels show book cards; Read opens the card's book and Share sends its link; the comment sheet starts with nothing to send. */
    @Test
    public void reels() {
        Activity reels = open(com.nortazo.mango.ui.activity.booksnap.BookSnapActivity.class, R.id.layoutNavReels);
        // The cards load asynchronously, so the Read button is awaited before use.
        TestApp.until(() -> reels.findViewById(R.id.layoutDocSach) != null, 5000);
        View read = reels.findViewById(R.id.layoutDocSach);
        // Climbs from the Read button to the RecyclerView's direct child, so title, share and
        // comment all come from the same card.
        View card = read;
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        String title = ((TextView) card.findViewById(R.id.txtTitle)).getText().toString();
        Intent intent = tap(read);
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        String id = intent.getStringExtra("bookId");
        // The bookId extra must name a stored book whose name matches the card's title.
        assertEquals(title, TestApp.getDoc("book", id).get("name"));
        Intent chooser = tap(card.findViewById(R.id.layoutBtnShare));
        // The share tap sends a chooser; the actual share Intent is inside its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text starts with the title and a newline and ends with the book's link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + "\n"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://mango.nortazo.com/books/" + id));

        card.findViewById(R.id.layoutBtnComment).performClick();
        TestApp.until(() -> dialog((FragmentActivity) reels, BookCommentBottomDialog.class) != null, 5000);
        // With nothing typed, the comment sheet's send button starts disabled.
        assertFalse(dialog((FragmentActivity) reels, BookCommentBottomDialog.class).getView().findViewById(R.id.layoutSendComment).isEnabled());
    }

    /** A signed-out user who taps a reel's heart is sent to sign in. */
    @Test
    public void reelsFavouriteSignedOutAsksLogin() {
        Activity reels = open(com.nortazo.mango.ui.activity.booksnap.BookSnapActivity.class, R.id.layoutNavReels);
        TestApp.until(() -> reels.findViewById(R.id.layoutBtnFavourite) != null, 5000);
        // No user is signed in here, so the heart sends the login screen instead of saving a
        // favourite.
        Intent intent = tap(reels.findViewById(R.id.layoutBtnFavourite));
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** The chart ranks by the period's favourites, shows that count and drops ids without a book. */
    @Test
    public void chart() {
        BookChartActivity chart = open(BookChartActivity.class, R.id.layoutNavBxh);
        await(chart, "An");
        List<String> day = texts(chart);
        // On the day tab, rank 1, the title and the author name appear consecutively, and Truyen
        // Kieu (2 stars) comes before An (1).
        assertEquals(Arrays.asList("1", "Truyen Kieu", "Nguyen Du"), day.subList(day.indexOf("Truyen Kieu") - 1, day.indexOf("Truyen Kieu") + 2));
        assertTrue(day.indexOf("Truyen Kieu") < day.indexOf("An"));
        // The row shows the period's star count, 2 for tho.
        assertEquals("2", ((TextView) row(chart, "Truyen Kieu", R.id.layoutBook).findViewById(R.id.txtFavourite)).getText().toString());
        // Two rows, not three: the id with 5 stars has no book and is dropped.
        assertEquals(2, ((RecyclerView) chart.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        ((TabLayout) chart.findViewById(R.id.tabLayout)).getTabAt(1).select();
        await(chart, "Binh");
        assertFalse(texts(chart).contains("An"));
    }

    /** Public collections are listed newest first, by favourites on Top, private ones never; taps open the viewer and the owner. */
    @Test
    public void userCollections() {
        UserCollectionActivity screen = open(UserCollectionActivity.class, R.id.layoutNavTuyenTap);
        await(screen, "Tuyen Tap Hay");
        // Newest first: Tap Moi (time 20) comes before Tuyen Tap Hay (time 10), and the private u3
        // is absent.
        assertTrue(texts(screen).indexOf("Tap Moi") < texts(screen).indexOf("Tuyen Tap Hay"));
        assertFalse(texts(screen).contains("Rieng Tu"));
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        await(screen, "Tap Moi");
        // On Top, Tuyen Tap Hay with 1 favourite comes before Tap Moi with 0.
        assertTrue(texts(screen).indexOf("Tuyen Tap Hay") < texts(screen).indexOf("Tap Moi"));
        Intent intent = tap(row(screen, "Tuyen Tap Hay", R.id.layoutBook));
        assertEquals(UserCollectionViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer receives the collection as JSON, checked here by its id field.
        assertTrue(intent.getStringExtra("collection").contains("\"id\":\"u1\""));
        Intent owner = tap(row(screen, "Lan", R.id.layoutUser));
        assertEquals(PublicUserDetailActivity.class.getName(), owner.getComponent().getClassName());
        // The owner's user object is passed as JSON with id x.
        assertTrue(owner.getStringExtra("user").contains("\"id\":\"x\""));
    }

    /** The extend link lists the configured reading sites; a tap opens the site. */
    @Test
    public void extendedReading() {
        ExtendBookActivity screen = open(ExtendBookActivity.class, R.id.layoutShowExtend);
        await(screen, "Site Doc");
        assertTrue(texts(screen).contains("More books"));
        // A tap sends an ACTION_VIEW Intent for the configured url.
        Intent intent = tap(row(screen, "Site Doc", R.id.layoutBook));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/read", intent.getDataString());
    }

    /** The authors page lists authors that have a description; a tap opens the author. */
    @Test
    public void authorsPage() {
        Activity page = open(com.nortazo.mango.ui.activity.authorpage.AuthorPageActivity.class, R.id.layoutNavAuthor);
        await(page, "Nguyen Du");
        // Vo Danh has no description, so the authors page leaves that author out.
        assertFalse(texts(page).contains("Vo Danh"));
        Intent intent = tap(row(page, "Nguyen Du", R.id.layoutAuthor));
        assertEquals(AuthorDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("a1", intent.getStringExtra("authorId"));
    }

    /** The author screen shows the author and their books, and shares the author's link. */
    @Test
    public void authorDetail() {
        Activity page = open(com.nortazo.mango.ui.activity.authorpage.AuthorPageActivity.class, R.id.layoutNavAuthor);
        await(page, "Nguyen Du");
        AuthorDetailActivity author = start(AuthorDetailActivity.class, tap(row(page, "Nguyen Du", R.id.layoutAuthor)));
        // The description's markup is rendered away, leaving the plain text Nha tho.
        await(author, "Nha tho");
        assertTrue(texts(author).contains("Nguyen Du"));
        // A long press opens a menu from which pick chooses an item.
        find(author, "Nha tho").performLongClick();
        TestApp.run(300);
        pick(R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) author.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Nha tho", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        pick(R.id.btnTranslate);
        // No app handles translation in the test environment, so the screen shows the not-found
        // toast.
        assertEquals(author.getString(R.string.title_translate_not_found_app), ShadowToast.getTextOfLatestToast());
        ((TabLayout) author.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 lists the author's books: Truyen Kieu belongs to a1, An does not.
        await(author, "Truyen Kieu");
        assertFalse(texts(author).contains("An"));
        Intent chooser = tap(author.findViewById(R.id.layoutShare));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://mango.nortazo.com/authors/a1"));

        // This screen gets the author as JSON instead of an authorId; a2 has no description, so
        // the no-data label appears.
        Activity noDescription = start(AuthorDetailActivity.class, new Intent(author, AuthorDetailActivity.class)
                .putExtra("author", "{\"id\":\"a2\",\"name\":\"Vo Danh\"}"));
        await(noDescription, author.getString(R.string.lbl_no_data));
        assertTrue(texts(noDescription).contains("Vo Danh"));
    }

    /** The Study English hub lists the most liked English books and opens the download guide. */
    @Test
    public void studyEnglish() {
        StudyEnglishActivity english = open(StudyEnglishActivity.class, R.id.layoutNavHocTiengAnh);
        await(english, "Eng Book");
        // Binh is not an English book, so the hub leaves it out.
        assertFalse(texts(english).contains("Binh"));
        Intent guide = tap(english.findViewById(R.id.layoutDownloadGuide));
        // The guide Intent is started and must show the guide's title.
        assertTrue(texts(start(EngBookDownloadGuideActivity.class, guide)).contains("How to download English books"));
    }
}
