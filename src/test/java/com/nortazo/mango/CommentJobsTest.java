/*
 * Robolectric tests drive the app's comment features through its real screens: the book comments
 * tab and full list, filtering, reviews, quotes from the reader, editing and deleting, likes,
 * bookmarks, blocking, replies, the community wall, per-user lists and the realtime copy of new
 * comments. Each test seeds backend documents with book() and comment(), then moves between
 * screens with link(), tapAndOpen() or start(). Those keep the controllers in screens as a stack
 * and stop the one below each new screen. Tests act on rows through row(), menu(), write() and
 * confirm(), then assert on documents read back with docs() or TestApp.getDoc() and on the texts
 * shown. close() tears down every screen after each test; tests that change static filter fields
 * or remote config restore them in finally blocks.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortazo.mango.model.Comment;
import com.nortazo.mango.model.CommentType;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ActivityLogService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.ui.activity.bookdetail.comment.BookCommentActivity;
import com.nortazo.mango.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.mango.ui.activity.review.ReviewActivity;
import com.nortazo.mango.ui.activity.review.ReviewEditorActivity;
import com.nortazo.mango.ui.community.CommentFilterDialog;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.community.CommunityActivity;
import com.nortazo.mango.ui.userdetail.UserDetailCommentActivity;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailActivity;
import com.nortazo.mango.utils.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.testapp.reader.ReaderActivity;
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
 * The qualifier fixes a 400dp by 800dp screen, so every test lays out and searches the same views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class CommentJobsTest {

    /**
     * Used to sign in when setUp finds nobody signed in, and again by manageBlockedUsers after it
     * signs out.
     */
    private static final String EMAIL = "commenter@example.com";
    /**
     * The first screen started; besides being the bottom of the stack it receives the deep-link
     * intents sent by link().
     */
    private ActivityController<MainActivity> main;
    /**
     * Controllers in the order they were started, so the last element is the top screen; start()
     * reads it to find the screen below, and close() destroys each entry.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Controllers already paused and stopped, kept so that neither start() nor close() runs those
     * lifecycle steps a second time.
     */
    private final Set<ActivityController<?>> stopped = new HashSet<>();
    /**
     * The signed-in uid, captured in setUp; tests compare stored user ids and block-list document
     * ids against it.
     */
    private String me;

    @Before
    public void start() {
        // Registered like any other screen so that close() tears it down too.
        main = TestApp.startMain();
        screens.add(main);
        // Signs in only when there is no current user, so a session already present is reused.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            TestApp.signIn(EMAIL);
        }
        // Read after the possible sign-in, so me holds the uid in both cases.
        me = FirebaseAuth.getInstance().getUid();
    }

    /** Closes this test's screens, so they leave the event bus as they would when left. */
    @After
    public void close() {
        // Walks the controllers in start order; a RuntimeException, such as the one from a
        // controller a test already destroyed itself (editAndDeleteOwnComment does this), is
        // ignored so the remaining screens still close.
        for (ActivityController<?> screen : screens) {
            try {
                (stopped.contains(screen) ? screen : screen.pause().stop()).destroy();
            } catch (RuntimeException ignored) {
                // already closed
            }
        }
    }

    /**
     * Builds a book document with an author, type, time, statistics and file entry, stores it
     * under "book" with the given id and returns it; its name is "Sách " followed by the id, which
     * tests later expect to see, e.g. "Sách b53".
     */
    private static Map<String, Object> book(String id) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("name", "Sách " + id);
        // Map.of gives an immutable map, so the nested maps are copied into HashMaps before being
        // stored.
        m.put("author", new HashMap<>(Map.of("id", "a1", "name", "Tô Hoài")));
        m.put("book_type", "epub");
        m.put("time", 1000L);
        m.put("statistic", new HashMap<>(Map.of("favorite_count", 1L)));
        m.put("book_file", new HashMap<>(Map.of("id", "f" + id, "ext", "epub")));
        TestApp.putDoc("book", id, m);
        return m;
    }

    /** Puts a comment written some seconds ago, as the backend holds it. */
    private static Comment comment(String id, String bookId, String userId, CommentType type, String text, int secondsAgo) {
        // Fills a Comment model, gives its user the name "U " followed by the id (blockCommenter
        // expects "U u60" in its toast), and stores it.
        Comment c = new Comment();
        c.setId(id);
        c.setBookId(bookId);
        c.setType(type);
        c.setContent(text);
        User user = new User();
        user.setId(userId);
        user.setName("U " + userId);
        c.setUser(user);
        // A smaller secondsAgo means a newer comment: with 2 and 3, the comment written 2 seconds
        // ago is newer, which is why readBookComments expects it to be listed first.
        c.setTime(System.currentTimeMillis() - secondsAgo * 1000L);
        // Stored under "user_comment" keyed by the comment id; a caller that changes the returned
        // Comment must store it again, as readBookComments does when making a review private.
        TestApp.putDoc("user_comment", id, JsonUtils.objectToMap(c));
        return c;
    }

    /** Starts a screen over the last one, which stops as it does on a device. */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The current top of the stack, which becomes the screen below the new one.
        ActivityController<?> below = screens.get(screens.size() - 1);
        // Set.add returns false for a controller already in stopped, so each screen is paused and
        // stopped at most once.
        if (stopped.add(below)) {
            below.pause().stop();
        }
        // Registered after starting, so the new controller becomes the last element and the next
        // start() stops it.
        ActivityController<T> controller = TestApp.start(screen, intent);
        screens.add(controller);
        return controller.get();
    }

    private <T extends Activity> T tapAndOpen(View view, Class<T> screen) {
        // Loops until TestApp.nextStarted() returns null, so the intent read after the click is
        // the one this tap started.
        while (TestApp.nextStarted() != null) {
            TestApp.run(50);
        }
        view.performClick();
        // Takes the intent started by the click; the class check after it makes a wrong navigation
        // fail here instead of at a later lookup.
        Intent intent = TestApp.started(i -> true);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The intent is started through start() so that the screen below is stopped and the stack
        // stays in order.
        return start(screen, intent);
    }

    /** Opens a link as a tap on it does: /books/<id>, /comments/<id>. */
    private <T extends Activity> T link(String path, Class<T> screen) {
        // Clears earlier started intents for the same reason as in tapAndOpen.
        while (TestApp.nextStarted() != null) {
            TestApp.run(50);
        }
        // The link is delivered to the main screen as an ACTION_VIEW intent, and the screen that
        // main starts in response is then opened through start().
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mango.nortazo.com" + path)));
        return start(screen, TestApp.started(i -> true));
    }

    /** The book's detail on its comments tab. */
    private ViewPager2 commentsTab(String bookId) {
        // Page 2 of the book detail's pager is its comments tab; it is selected without smooth
        // scrolling and given 1500 to load.
        ViewPager2 pager = link("/books/" + bookId, BookDetailActivity.class).findViewById(R.id.fragmentContainer);
        pager.setCurrentItem(2, false);
        TestApp.run(1500);
        return pager;
    }

    /** The full comment screen of a book, through its detail's "see all". */
    private BookCommentActivity commentScreen(String bookId) {
        // layoutMaximize is the tab's "see all"; tapping it must start BookCommentActivity.
        BookCommentActivity screen = tapAndOpen(commentsTab(bookId).findViewById(R.id.layoutMaximize), BookCommentActivity.class);
        TestApp.run(1500);
        return screen;
    }

    /**
     * Accepts either the RecyclerView itself or a view containing one with id recyclerView, such
     * as a screen or a pager.
     */
    private static View row(View list, String text) {
        RecyclerView rv = list instanceof RecyclerView ? (RecyclerView) list : list.findViewById(R.id.recyclerView);
        // Only children currently attached to the RecyclerView are searched, so a row outside them
        // is not found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (TestApp.viewWithText(rv.getChildAt(i), text) != null) {
                return rv.getChildAt(i);
            }
        }
        // Null means no attached row shows the text; tests use this to assert that a comment is
        // gone or hidden.
        return null;
    }

    private static void menu(View row, int item) {
        // The row's layoutDelete view opens its popup menu, which is then read back as the latest
        // popup.
        row.findViewById(R.id.layoutDelete).performClick();
        TestApp.run(300);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the item found by id instead of tapping an
        // item view.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        TestApp.run(300);
    }

    private static void confirm() {
        // Presses the positive button of the newest alert dialog, then waits 2000 so the resulting
        // backend write can finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(2000);
    }

    /**
     * Searches the fragment tree depth first, descending into each fragment's child manager,
     * because dialogs opened from pages of a pager belong to a child fragment manager.
     */
    private static DialogFragment dialog(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // A DialogFragment counts only while getDialog() is non-null; when none does, the
            // method returns null, which tests use to assert that no editor or quote dialog is
            // open.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return (DialogFragment) f;
            }
            DialogFragment child = dialog(f.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Types into the open comment/quote dialog and taps its send (or update) button. */
    private static void write(FragmentActivity screen, String text, int button) {
        // Finds the open dialog the same way as dialog(); the button id is layoutSend for a new
        // text and layoutUpdate when editing.
        DialogFragment d = dialog(screen.getSupportFragmentManager());
        ((TextInputLayout) d.getDialog().findViewById(R.id.editDetail)).getEditText().setText(text);
        d.getDialog().findViewById(button).performClick();
        TestApp.run(2500);
    }

    private static List<Map<String, Object>> docs(String collection, String field, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        // getResult() is read straight after get() without waiting, and a Task throws on
        // getResult() while incomplete, so this relies on the query task being complete when get()
        // returns.
        FirebaseFirestore.getInstance().collection(collection).whereEqualTo(field, value).get().getResult()
                .getDocuments().forEach(d -> out.add(d.getData()));
        return out;
    }

    private static String str(int id, Object... args) {
        // Formats resources with arguments as the app does, so assertions follow the resource text
        // rather than a copied literal.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Publishes, as the console does, whether new comments are copied to the realtime database and marked there. */
    private static void publishRealtimeCopy(boolean enabled, boolean marked) {
        // Both settings travel as one JSON string under "common_config"; enabled switches the copy
        // to the realtime database and marked switches the new-comment mark.
        FirebaseRemoteConfig.getInstance().publish(Map.of("common_config",
                "{\"SETTING_ENABLE_SAVE_COMMENT_IN_REALTIME_DB\":" + enabled + ",\"SETTING_ENABLE_REALTIME_COMMENT\":" + marked + "}"));
        // Waits up to 5000 until ConfigCacheService reports both values, so no step runs before
        // the app sees the published settings.
        TestApp.until(() -> ConfigCacheService.getSettingEnableSaveCommentInRealtimeDb() == enabled
                && ConfigCacheService.getSettingEnableRealtimeComment() == marked, 5000);
    }

    /** The comments tab counts and lists the public comments, newest first; "see all" opens the full list. */
    @Test
    public void readBookComments() {
        book("b52");
        comment("c52a", "b52", "u52a", CommentType.normal, "Hay lắm", 3);
        comment("c52b", "b52", "u52b", CommentType.normal, "Rất cảm động", 2);
        // The review is stored public by comment(), then made private and stored again under the
        // same id, replacing the first document.
        Comment hidden = comment("c52c", "b52", "u52a", CommentType.review, "Nháp riêng", 1);
        hidden.setPublicAccess(PublicAccessEnum.private_mode);
        TestApp.putDoc("user_comment", "c52c", JsonUtils.objectToMap(hidden));
        ViewPager2 tab = commentsTab("b52");
        List<String> texts = TestApp.texts(tab);
        // The count reads 2: the two public comments are counted and the private review is not.
        assertTrue(texts.contains(str(R.string.title_book_comment_num_of_comments, "2")));
        // c52b, written 2 seconds ago, is newer than c52a, written 3 seconds ago, so it must
        // appear earlier.
        assertTrue(texts.indexOf("Rất cảm động") < texts.indexOf("Hay lắm"));
        assertFalse(texts.contains("Nháp riêng"));
        BookCommentActivity all = tapAndOpen(tab.findViewById(R.id.layoutMaximize), BookCommentActivity.class);
        TestApp.run(1500);
        assertTrue(TestApp.texts(all).containsAll(List.of("Rất cảm động", "Hay lắm")));
    }

    /** The filter of the full comment list keeps one comment type and can turn the order around. */
    @Test
    public void filterBookComments() {
        book("b52f");
        comment("c52f1", "b52f", "u52f", CommentType.normal, "Bình thường", 3);
        comment("c52f2", "b52f", "u52f", CommentType.review, "Bài review", 2);
        comment("c52f3", "b52f", "u52f", CommentType.normal, "Mới nhất", 1);
        BookCommentActivity screen = commentScreen("b52f");
        try {
            screen.findViewById(R.id.layoutFilter).performClick();
            TestApp.run(300);
            // The filter's controls are looked up in the dialog window's decor view.
            View filter = dialog(screen.getSupportFragmentManager()).getDialog().getWindow().getDecorView();
            filter.findViewById(R.id.radioTypeNormal).performClick();
            filter.findViewById(R.id.radioSortOldest).performClick();
            filter.findViewById(R.id.layoutApply).performClick();
            TestApp.run(2000);
            List<String> texts = TestApp.texts(screen);
            assertFalse(texts.contains("Bài review"));
            // With oldest first, c52f1 (3 seconds ago) precedes c52f3 (1 second ago).
            assertTrue(texts.indexOf("Bình thường") < texts.indexOf("Mới nhất"));
        } finally {
            // CommentFilterDialog keeps the chosen type and sort in static fields that outlive
            // this test, so both are reset to ALL and BY_TIME_DESC even when an assertion fails.
            CommentFilterDialog.searchType = CommentFilterDialog.CommentTypeFilter.ALL;
            CommentFilterDialog.searchSortType = com.nortazo.mango.model.SearchSortType.BY_TIME_DESC;
        }
    }

    /** A comment written on the tab is stored with the book card and shows at the top of the list. */
    @Test
    public void commentOnBook() {
        book("b53");
        comment("c53", "b53", "u53", CommentType.normal, "Đã có", 3);
        ViewPager2 tab = commentsTab("b53");
        tab.findViewById(R.id.btnAddComment).performClick();
        TestApp.run(300);
        // The pager's context is the book detail screen, whose fragment manager holds the comment
        // dialog.
        FragmentActivity detail = (FragmentActivity) tab.getContext();
        DialogFragment d = dialog(detail.getSupportFragmentManager());
        // Send stays disabled while the text is empty.
        assertFalse(d.getDialog().findViewById(R.id.layoutSend).isEnabled());
        write(detail, "Sách rất hay", R.id.layoutSend);
        // get(0) fails the test with an exception if nothing was stored with that content.
        Map<String, Object> stored = docs("user_comment", "content", "Sách rất hay").get(0);
        assertEquals("normal", stored.get("type"));
        assertEquals(me, ((Map<?, ?>) stored.get("user")).get("id"));
        // The comment carries the book's name under extras, BOOK, BOOK_NAME, taken from the
        // document made by book().
        assertEquals("Sách b53", ((Map<?, ?>) ((Map<?, ?>) stored.get("extras")).get("BOOK")).get("BOOK_NAME"));
        List<String> texts = TestApp.texts(tab);
        // The new comment is listed above the older c53, and the count rises from 1 to 2.
        assertTrue(texts.indexOf("Sách rất hay") < texts.indexOf("Đã có"));
        assertTrue(texts.contains(str(R.string.title_book_comment_num_of_comments, "2")));
    }

    /** Signed out, writing a comment asks to sign in instead of opening the editor. */
    @Test
    public void commentNeedsSignIn() {
        // Signs out after setUp has signed in, so the add button meets a signed-out user.
        FirebaseAuth.getInstance().signOut();
        book("b53s");
        BookCommentActivity screen = commentScreen("b53s");
        View add = screen.findViewById(R.id.btnAddComment);
        assertEquals(LoginActivity.class, tapAndOpen(add, LoginActivity.class).getClass());
        assertEquals(str(R.string.title_setting_signin_require), ShadowToast.getTextOfLatestToast());
        // No dialog means the comment editor never opened.
        assertNull(dialog(screen.getSupportFragmentManager()));
    }

    /** A new review is saved and mirrored as a review comment; editing it from its menu updates both. */
    @Test
    public void writeAndEditReview() {
        book("b54");
        ReviewEditorActivity editor = tapAndOpen(commentScreen("b54").findViewById(R.id.btnAddReview), ReviewEditorActivity.class);
        TestApp.run(1000);
        ((TextInputLayout) editor.findViewById(R.id.txtName)).getEditText().setText("Cảm nhận b54");
        ((android.widget.Switch) editor.findViewById(R.id.btnPublicMode)).setChecked(true);
        TestApp.run(300);
        editor.findViewById(R.id.btnSave).performClick();
        TestApp.run(2500);
        // Saving finishes the editor screen.
        assertTrue(editor.isFinishing());
        Map<String, Object> review = docs("user_review", "bookId", "b54").get(0);
        assertEquals("public_mode", review.get("publicAccess"));
        // The review's comment copy is stored in user_comment under the same id as the review.
        Map<String, Object> mirror = TestApp.getDoc("user_comment", (String) review.get("id"));
        assertEquals("review", mirror.get("type"));
        assertEquals("Cảm nhận b54", mirror.get("content"));

        BookCommentActivity screen = commentScreen("b54");
        menu(row(screen.findViewById(R.id.recyclerView), "Cảm nhận b54"), R.id.btnEdit);
        // The edit item starts the editor with the review id as the "reviewId" extra; the intent
        // is started through start() because it came from the menu, not from tapAndOpen().
        Intent edit = TestApp.started(i -> true);
        assertEquals(review.get("id"), edit.getStringExtra("reviewId"));
        ReviewEditorActivity again = start(ReviewEditorActivity.class, edit);
        TestApp.run(1000);
        ((TextInputLayout) again.findViewById(R.id.txtName)).getEditText().setText("Cảm nhận b54 (sửa)");
        TestApp.run(300);
        again.findViewById(R.id.btnSave).performClick();
        TestApp.run(2500);
        // Editing the title updates both the review's name and its comment copy's content.
        assertEquals("Cảm nhận b54 (sửa)", TestApp.getDoc("user_review", (String) review.get("id")).get("name"));
        assertEquals("Cảm nhận b54 (sửa)", TestApp.getDoc("user_comment", (String) review.get("id")).get("content"));
    }

    /** A review row opens the review page with its title and writer. */
    @Test
    public void readReview() {
        book("b55");
        Map<String, Object> review = new HashMap<>();
        review.put("id", "r55");
        review.put("bookId", "b55");
        review.put("name", "Một cuốn sách đáng đọc");
        review.put("content", "<p>Nội dung</p>");
        review.put("publicAccess", "public_mode");
        review.put("user", Map.of("id", "u55", "name", "Hoa"));
        review.put("time", 5000L);
        // The review document and its comment share the id r55, so the comment row leads to this
        // review.
        TestApp.putDoc("user_review", "r55", review);
        comment("r55", "b55", "u55", CommentType.review, "Một cuốn sách đáng đọc", 3);
        View row = row(commentScreen("b55").findViewById(R.id.recyclerView), "Một cuốn sách đáng đọc");
        // Tapping the row's review text must open ReviewActivity.
        ReviewActivity page = tapAndOpen(row.findViewById(R.id.txtContentReview), ReviewActivity.class);
        TestApp.run(1000);
        assertTrue(TestApp.texts(page).containsAll(List.of("Một cuốn sách đáng đọc", "Hoa")));
    }

    /** Text quoted in the reader opens the quote dialog for the book; the quote is stored with its reader locator. */
    @Test
    public void quoteFromReader() {
        book("b56");
        link("/books/b56", BookDetailActivity.class);
        // The reader is started directly with the book id and title extras.
        Intent reading = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra(ReaderActivity.EXTRA_BOOK_ID, "b56").putExtra(ReaderActivity.EXTRA_TITLE, "Sách b56");
        ReaderActivity reader = start(ReaderActivity.class, reading);
        String locator = "{\"title\":\"Chương 1\",\"locations\":{\"progression\":0.5,\"totalProgression\":0.25}}";
        // Calls the reader's quote entry point with the selected text and the locator JSON, as a
        // selection in the reader would.
        reader.quote("Đoạn văn được chọn", locator);
        TestApp.run(500);
        List<String> shown = TestApp.texts(dialog(reader.getSupportFragmentManager()).getDialog().getWindow().getDecorView());
        // The quote dialog shows the selected text, the book title and the author name from
        // book().
        assertTrue(shown.containsAll(List.of("Đoạn văn được chọn", "Sách b56", "Tô Hoài")));
        write(reader, "Câu này thật hay", R.id.layoutSend);
        Map<String, Object> quote = docs("user_comment", "bookId", "b56").get(0);
        assertEquals("quote", quote.get("type"));
        assertEquals("Đoạn văn được chọn", quote.get("quote"));
        // The locator is stored unchanged under extras, QUOTE_LOCATOR.
        assertEquals(locator, ((Map<?, ?>) quote.get("extras")).get("QUOTE_LOCATOR"));
        View row = row(commentScreen("b56").findViewById(R.id.recyclerView), "Câu này thật hay");
        row.findViewById(R.id.layoutQuoteContent).performClick();
        TestApp.run(300);
        // Tapping the quoted text on the row makes its circular progress view visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutCircularProgress).getVisibility());
    }

    /** Rotated, the system rebuilds an open quote dialog without its book: it closes instead of showing empty. */
    @Test
    public void rebuiltQuoteDialogCloses() {
        book("b56r");
        ReaderActivity reader = start(ReaderActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra(ReaderActivity.EXTRA_BOOK_ID, "b56r").putExtra(ReaderActivity.EXTRA_TITLE, "Sách b56r"));
        reader.quote("Đoạn văn được chọn", "{}");
        TestApp.run(500);
        assertNotNull(dialog(reader.getSupportFragmentManager()));
        // recreate() rebuilds the top screen, the reader, as a rotation does; the controller's
        // get() then gives the new instance.
        ActivityController<?> screen = screens.get(screens.size() - 1).recreate();
        TestApp.run(500);
        // After the rebuild no dialog with a live Dialog remains.
        assertNull(dialog(((ReaderActivity) screen.get()).getSupportFragmentManager()));
    }

    /**
     * The author edits and deletes their comment from its menu; another's comment offers no
     * edit; back on the book, its comments tab no longer lists the deleted comment.
     */
    @Test
    public void editAndDeleteOwnComment() {
        book("b57");
        // Written with the signed-in uid, so this comment's menu offers edit and delete.
        comment("c57", "b57", me, CommentType.normal, "Bản cũ", 2);
        comment("c57o", "b57", "u57", CommentType.normal, "Của người khác", 3);
        ViewPager2 tab = commentsTab("b57");
        assertTrue(TestApp.texts(tab).contains("Bản cũ"));
        BookCommentActivity screen = tapAndOpen(tab.findViewById(R.id.layoutMaximize), BookCommentActivity.class);
        TestApp.run(1500);
        View list = screen.findViewById(R.id.recyclerView);
        menu(row(list, "Bản cũ"), R.id.btnEdit);
        write(screen, "Bản mới", R.id.layoutUpdate);
        assertEquals("Bản mới", TestApp.getDoc("user_comment", "c57").get("content"));
        // The edited text is found in the same list view, so the list updates in place.
        assertNotNull(row(list, "Bản mới"));

        menu(row(list, "Bản mới"), R.id.btnDelete);
        confirm();
        // Delete removes the document, the row and reports success in a toast.
        assertNull(TestApp.getDoc("user_comment", "c57"));
        assertNull(row(list, "Bản mới"));
        assertEquals(str(R.string.title_delete_comment_success), ShadowToast.getTextOfLatestToast());

        row(list, "Của người khác").findViewById(R.id.layoutDelete).performClick();
        TestApp.run(300);
        // For a comment by another user the popup menu has no edit item.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.btnEdit));

        // Returns to the book detail by hand: the comment screen on top is closed here, so close()
        // later hits its catch for that controller.
        ActivityController<?> detail = screens.get(screens.size() - 2);
        screens.get(screens.size() - 1).pause().stop().destroy();
        // Removed from stopped because it is resumed here, so close() pauses and stops it again
        // before destroying it.
        stopped.remove(detail);
        detail.start().resume();
        TestApp.run(1500);
        // On resume the comments tab reloads without the deleted comment while keeping the other
        // user's.
        assertFalse(TestApp.texts(tab).contains("Bản cũ"));
        assertFalse(TestApp.texts(tab).contains("Bản mới"));
        assertTrue(TestApp.texts(tab).contains("Của người khác"));
    }

    /** The heart likes and unlikes a comment, counting on the backend and notifying its writer once. */
    @Test
    public void likeAndUnlike() {
        book("b58");
        comment("c58", "b58", "u58", CommentType.normal, "Thích không?", 3);
        View list = commentScreen("b58").findViewById(R.id.recyclerView);
        row(list, "Thích không?").findViewById(R.id.layoutAddLike).performClick();
        TestApp.run(1500);
        // One tap raises favorite_count to 1 on the backend and the row shows 1.
        assertEquals(1L, ((Map<?, ?>) TestApp.getDoc("user_comment", "c58").get("statistic")).get("favorite_count"));
        assertTrue(TestApp.texts(row(list, "Thích không?")).contains("1"));
        // The liked state is also kept locally under "HAS_COMMENT_LIKED_" plus the comment id.
        assertTrue(new StateRepository(RuntimeEnvironment.getApplication()).isExists("HAS_COMMENT_LIKED_c58"));
        // Liking writes exactly one activity log entry for the comment's writer.
        assertEquals(1, logs("u58"));

        row(list, "Thích không?").findViewById(R.id.layoutAddLike).performClick();
        TestApp.run(1500);
        // A second tap undoes the like: the count returns to 0 and the local key is removed.
        assertEquals(0L, ((Map<?, ?>) TestApp.getDoc("user_comment", "c58").get("statistic")).get("favorite_count"));
        assertFalse(new StateRepository(RuntimeEnvironment.getApplication()).isExists("HAS_COMMENT_LIKED_c58"));
    }

    /** Bookmarking saves the comment for the user; a second tap asks and removes it. */
    @Test
    public void bookmarkComment() {
        book("b59");
        comment("c59", "b59", "u59", CommentType.normal, "Để dành", 3);
        View list = commentScreen("b59").findViewById(R.id.recyclerView);
        row(list, "Để dành").findViewById(R.id.layoutAddBookmark).performClick();
        TestApp.run(3000);
        // Bookmarks are separate documents in user_comment_bookmark holding the comment id and the
        // saving user.
        List<Map<String, Object>> saved = docs("user_comment_bookmark", "commentId", "c59");
        assertEquals(1, saved.size());
        assertEquals(me, ((Map<?, ?>) saved.get(0).get("user")).get("id"));

        row(list, "Để dành").findViewById(R.id.layoutAddBookmark).performClick();
        TestApp.run(300);
        // The second tap asks for confirmation before removing, and removal deletes the bookmark
        // document.
        assertEquals(str(R.string.title_comment_bookmark_ask), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertTrue(docs("user_comment_bookmark", "commentId", "c59").isEmpty());
    }

    /** Blocking a commenter stores them on the user's block list and hides their comments from then on. */
    @Test
    public void blockCommenter() {
        book("b60");
        comment("c60", "b60", "u60", CommentType.normal, "Lời khó nghe", 3);
        comment("c60b", "b60", "u60b", CommentType.normal, "Lời tử tế", 4);
        menu(row(commentScreen("b60").findViewById(R.id.recyclerView), "Lời khó nghe"), R.id.btnBlock);
        confirm();
        assertEquals(str(R.string.title_comment_block_success, "U u60"), ShadowToast.getTextOfLatestToast());
        // The block list is one document per user, keyed by the blocker's uid, whose blockedList
        // map is keyed by blocked user ids.
        assertTrue(((Map<?, ?>) TestApp.getDoc("user_blocked_list", me).get("blockedList")).containsKey("u60"));
        // A freshly opened comment screen hides the blocked user's comment and keeps the others.
        List<String> again = TestApp.texts(commentScreen("b60"));
        assertFalse(again.contains("Lời khó nghe"));
        assertTrue(again.contains("Lời tử tế"));
    }

    /** The community's blocked tab lists blocked users; unblocking removes them there and on the backend. */
    @Test
    public void manageBlockedUsers() {
        Map<String, Object> item = Map.of("id", "u61", "extras", Map.of("USER_NAME", "Minh"));
        // Seeds one blocked user whose shown name comes from extras, USER_NAME.
        TestApp.putDoc("user_blocked_list", me, Map.of("blockedList", Map.of("u61", item)));
        // Signs out and in again after seeding, so the session starts once the block list already
        // exists.
        FirebaseAuth.getInstance().signOut();
        TestApp.signIn(EMAIL);
        CommunityActivity community = tapAndOpen(main.get().findViewById(R.id.layoutNavCongDong), CommunityActivity.class);
        ViewPager2 pager = community.findViewById(R.id.fragmentContainer);
        // Page 3 of the community pager is the blocked-users tab.
        pager.setCurrentItem(3, false);
        TestApp.run(1500);
        View row = row(pager, "Minh");
        // On this tab the row's layoutDelete opens a confirmation dialog directly rather than a
        // popup menu.
        row.findViewById(R.id.layoutDelete).performClick();
        TestApp.run(300);
        confirm();
        assertFalse(((Map<?, ?>) TestApp.getDoc("user_blocked_list", me).get("blockedList")).containsKey("u61"));
        assertNull(row(pager, "Minh"));
    }

    /** A comment link opens the thread; a reply is stored under it, counted, shown and logged for the writer. */
    @Test
    public void commentDetailAndReply() {
        book("b62");
        comment("c62", "b62", "u62", CommentType.normal, "Ai đọc chưa?", 3);
        CommentDetailActivity thread = link("/comments/c62", CommentDetailActivity.class);
        TestApp.run(1500);
        assertTrue(TestApp.texts(thread).contains("Ai đọc chưa?"));
        thread.findViewById(R.id.btnAddComment).performClick();
        TestApp.run(300);
        write(thread, "Mình đọc rồi", R.id.layoutSend);
        // Replies are stored inside the parent comment's document, in its userComments map; the
        // single value is the new reply.
        Map<?, ?> replies = (Map<?, ?>) TestApp.getDoc("user_comment", "c62").get("userComments");
        assertEquals("Mình đọc rồi", ((Map<?, ?>) replies.values().iterator().next()).get("content"));
        // review_count on the parent counts replies: one reply gives 1.
        assertEquals(1L, ((Map<?, ?>) TestApp.getDoc("user_comment", "c62").get("statistic")).get("review_count"));
        assertTrue(TestApp.texts(thread).contains("Mình đọc rồi"));
        assertEquals(1, logs("u62"));
    }

    /** The community wall from home: a post shows under All with everyone's comments and under Mine; a saved comment under Saved. */
    @Test
    public void communityWall() {
        book("b63");
        comment("c63", "b63", "u63", CommentType.normal, "Trên tường", 3);
        CommunityActivity community = tapAndOpen(main.get().findViewById(R.id.layoutNavCongDong), CommunityActivity.class);
        TestApp.run(1500);
        ViewPager2 pager = community.findViewById(R.id.fragmentContainer);
        community.findViewById(R.id.btnAddComment).performClick();
        TestApp.run(300);
        write(community, "Xin chào mọi người", R.id.layoutSend);
        List<String> all = TestApp.texts(pager);
        // The new post is listed above the older c63 under All.
        assertTrue(all.indexOf("Xin chào mọi người") < all.indexOf("Trên tường"));
        row(pager, "Trên tường").findViewById(R.id.layoutAddBookmark).performClick();
        TestApp.run(1500);

        // Page 1 (Mine) lists only the user's own post, page 2 (Saved) only the bookmarked
        // comment.
        pager.setCurrentItem(1, false);
        TestApp.run(1500);
        assertNotNull(row(pager, "Xin chào mọi người"));
        assertNull(row(pager, "Trên tường"));
        pager.setCurrentItem(2, false);
        TestApp.run(1500);
        assertNotNull(row(pager, "Trên tường"));
        assertNull(row(pager, "Xin chào mọi người"));
    }

    /** The profile lists all the user's comments; another user's public page lists only their public ones. */
    @Test
    public void listUserComments() {
        book("b64");
        comment("c64", "b64", me, CommentType.normal, "Tôi viết", 3);
        // A private review by u64, stored again after changing its access, as in readBookComments.
        Comment draft = comment("c64p", "b64", "u64", CommentType.review, "Bản nháp", 2);
        draft.setPublicAccess(PublicAccessEnum.private_mode);
        TestApp.putDoc("user_comment", "c64p", JsonUtils.objectToMap(draft));
        comment("c64o", "b64", "u64", CommentType.normal, "Công khai", 4);

        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.get().findViewById(R.id.nav_view))
                .setSelectedItemId(R.id.navigation_setting);
        // The settings page shows the user's comment count, whose tap opens the user's own comment
        // list.
        TestApp.run(1500);
        UserDetailCommentActivity mine = tapAndOpen(main.get().findViewById(R.id.layoutCountOfComment), UserDetailCommentActivity.class);
        TestApp.run(1500);
        assertTrue(TestApp.texts(mine).contains("Tôi viết"));
        // The user's own list excludes comments by others.
        assertFalse(TestApp.texts(mine).contains("Công khai"));

        View row = row(commentScreen("b64").findViewById(R.id.recyclerView), "Công khai");
        // Tapping the writer's name opens their public profile, whose comment count opens their
        // list.
        PublicUserDetailActivity profile = tapAndOpen(row.findViewById(R.id.txtUserName), PublicUserDetailActivity.class);
        TestApp.run(1000);
        UserDetailCommentActivity theirs = tapAndOpen(profile.findViewById(R.id.layoutCountOfComment), UserDetailCommentActivity.class);
        TestApp.run(1500);
        assertTrue(TestApp.texts(theirs).contains("Công khai"));
        // The other user's list shows their public comment but not their private review.
        assertFalse(TestApp.texts(theirs).contains("Bản nháp"));
    }

    /**
     * A new comment is copied to the realtime database, where the open comments tab marks
     * another's comment as new until it is tapped; the settings turn the copy and the mark off.
     */
    @Test
    public void realtimeNewCommentCopy() {
        book("b65");
        try {
            // Copying and marking both on for the first part.
            publishRealtimeCopy(true, true);
            ViewPager2 tab = commentsTab("b65");
            tab.findViewById(R.id.btnAddComment).performClick();
            TestApp.run(300);
            write((FragmentActivity) tab.getContext(), "Bình luận tức thì", R.id.layoutSend);
            // The comment just written is the newest entry in the realtime copy for this book.
            assertEquals("Bình luận tức thì", newest("b65"));
            View mark = tab.findViewById(R.id.txtNewComments);
            // The writer's own new comment does not show the new-comments mark.
            assertEquals(View.GONE, mark.getVisibility());

            // Posts a new-comment event for another reader's comment written now, as the realtime
            // listener would.
            EventBusUtils.post(new OnNewRealtimeCommentEvent(comment("c65", "b65", "u65", CommentType.normal, "Của bạn đọc khác", 0)));
            // Waits up to 5000 for the mark to appear; tapping it lists the comment and hides the
            // mark, and reopening the tab shows no mark.
            TestApp.until(() -> mark.getVisibility() == View.VISIBLE, 5000);
            mark.performClick();
            TestApp.run(1500);
            assertTrue(TestApp.texts(tab).contains("Của bạn đọc khác"));
            assertEquals(View.GONE, mark.getVisibility());
            TestApp.run(300);
            assertEquals(View.GONE, commentsTab("b65").findViewById(R.id.txtNewComments).getVisibility());

            publishRealtimeCopy(false, false);
            book("b65b");
            ViewPager2 other = commentsTab("b65b");
            other.findViewById(R.id.btnAddComment).performClick();
            TestApp.run(300);
            write((FragmentActivity) other.getContext(), "Không sao chép", R.id.layoutSend);
            // With copying off, nothing reaches the realtime copy, so newest() returns null.
            assertNull(newest("b65b"));
            publishRealtimeCopy(true, false);
            EventBusUtils.post(new OnNewRealtimeCommentEvent(comment("c65b", "b65b", "u65", CommentType.normal, "Không đánh dấu", 0)));
            // With copying on and marking off, waits until the realtime copy holds the text; the
            // mark stays hidden.
            TestApp.until(() -> "Không đánh dấu".equals(newest("b65b")), 5000);
            assertEquals(View.GONE, other.findViewById(R.id.txtNewComments).getVisibility());
        } finally {
            // Leaves copying on and marking off for later tests, even on failure.
            publishRealtimeCopy(true, false);
        }
    }

    /** The activity log of another user, read as their notification screen does (on a worker). */
    private static int logs(String userId) {
        // -1 stays in place if the reader thread has not finished within the 5000 join, so a
        // timeout fails the caller's assertEquals.
        int[] count = {-1};
        // Reads the logs on a separate thread, as the notification screen does on a worker.
        Thread reader = new Thread(() -> count[0] = ActivityLogService.getInstance().getNewestActivityLogs(userId).size());
        reader.start();
        try {
            reader.join(5000);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of returning the sentinel.
            throw new AssertionError(e);
        }
        return count[0];
    }

    private static String newest(String bookId) {
        // A one-element array lets the listener hand its result back to this method.
        String[] content = new String[1];
        RealtimeServiceFactory.pickService().receiveNewComment(bookId, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The snapshot's "content" child as text, or null when the node does not exist.
                content[0] = snapshot.exists() ? String.valueOf(snapshot.child("content").getValue()) : null;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // After 300 the method returns whatever the listener set; it stays null if the listener
        // has not fired.
        TestApp.run(300);
        return content[0];
    }
}
