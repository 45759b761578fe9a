/*
 * Robolectric tests drive the favourites area of MainActivity: the bookshelf, My collections,
 * favourite collections and favourite quotations. They also drive the collection screens those
 * tabs start, checking both what the views show and what is stored through FirebaseFirestore. Each
 * test seeds documents with TestApp.putDoc through the put helpers, opens a screen, clicks or
 * long-presses views, then polls with TestApp.until or awaitTexts until the UI or a query result
 * matches. The fields uid, controller and activity are shared between a test and its helpers:
 * signIn sets uid, openTab sets controller and activity, and signOutAndClose signs out and tears
 * down the controller after each test.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.LocalAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.nortazo.mango.model.RealmFavouriteBook;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.repository.FavouriteBookRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.favourite.FavouriteParentFragment;
import com.nortazo.mango.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.mango.ui.userdetail.UserDetailCollectionActivity;
import com.nortazo.mango.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.mango.utils.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FavouriteJobsTest {

    /**
     * MainActivity controller set by openTab. signInBehindMain pauses and restarts it, and
     * signOutAndClose destroys it and resets it to null so the next test starts without one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Id of the user the test acts as, set by signIn or directly from LocalAccount.uid.
     * putFavourite and favourite build document ids by prefixing it to the book id, so it must be
     * set before either runs.
     */
    private String uid;

    /**
     * Runs before every test, so books b1, b2 and b3 exist whatever the test seeds later;
     * favourites and collections refer to them only by id.
     */
    @Before
    public void putBooks() {
        putBook("b1", "Nhà Giả Kim");
        putBook("b2", "Đắc Nhân Tâm");
        putBook("b3", "Tuổi Trẻ Đáng Giá Bao Nhiêu");
    }

    /** Signs out as the profile screen does, after letting the app's threads finish their posts. */
    @After
    public void signOutAndClose() {
        TestApp.run(1500);
        // The logout event is posted only when a user is still signed in, and it carries the uid
        // the test set.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().signOut();
            EventBusUtils.post(new OnLogoutSuccessEvent(uid));
            TestApp.run(500);
        }
        // controller stays null when a test never called openTab, as in viewUserCollection, so
        // there is then nothing to destroy here.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        TestApp.run(500);
    }

    /**
     * After sign-in, with the main screen stopped behind the login screen, the bookshelf
     * lists the user's favourite books with their count instead of the book favourited signed out.
     */
    @Test
    public void listFavouriteBooks() {
        // The uid is computed without signing in, so the two favourites are written for this user
        // while the app is still signed out. At that point only the local record for b3 is on the
        // shelf.
        uid = LocalAccount.uid("shelf@example.com");
        putFavourite("b1", "UNREAD", 1);
        putFavourite("b2", "READ", 2);
        // A favourite saved through FavouriteBookRepository stands for the book favourited while
        // signed out. After sign-in the shelf must show the user's stored favourites and no longer
        // list it.
        RealmFavouriteBook local = new RealmFavouriteBook();
        local.setId("b3");
        new FavouriteBookRepository(RuntimeEnvironment.getApplication()).save(local);
        openFavourites();
        awaitTexts(shelf(), "Tuổi Trẻ Đáng Giá Bao Nhiêu");
        signInBehindMain("shelf@example.com");
        // The expected order is newest first: b2 has time 2 and b1 time 1, which makes row 1 below
        // the b1 row the assertion checks.
        awaitTexts(shelf(), "Đắc Nhân Tâm", "Nhà Giả Kim");
        TestApp.until(() -> TestApp.texts(shelf()).contains("2 books"), 5000);
        row(shelf(), 1).findViewById(R.id.layoutBook).performClick();
        // The intent returned by TestApp.startedScreen for BookDetailActivity carries the tapped
        // book's id in its bookId extra.
        Intent started = TestApp.startedScreen(BookDetailActivity.class);
        assertEquals("b1", started.getStringExtra("bookId"));
    }

    /** The reading-status tabs filter the shelf and its count; the list layout shows the same books. */
    @Test
    public void readingStatusTabsAndLayout() {
        signIn("tabs@example.com");
        // With times 1, 2 and 3, the shelf lists b3, b2 and b1 in that order.
        putFavourite("b1", "UNREAD", 1);
        putFavourite("b2", "READ", 2);
        putFavourite("b3", "READING", 3);
        openFavourites();
        awaitTexts(shelf(), "Tuổi Trẻ Đáng Giá Bao Nhiêu", "Đắc Nhân Tâm", "Nhà Giả Kim");
        // After btnReadStatus is clicked, only Đắc Nhân Tâm remains, the one favourite whose
        // READING_STATUS is READ, and the count text drops from 3 to 1 books.
        shelf().findViewById(R.id.btnReadStatus).performClick();
        awaitTexts(shelf(), "Đắc Nhân Tâm");
        TestApp.until(() -> TestApp.texts(shelf()).contains("1 books"), 5000);
        // The first click on the layout switch must still show the same single title; the second
        // click switches the layout once more.
        shelf().findViewById(R.id.imageViewGridType).performClick();
        awaitTexts(shelf(), "Đắc Nhân Tâm");
        shelf().findViewById(R.id.imageViewGridType).performClick();
    }

    /** A long press marks a favourite as read, and removes it after confirmation. */
    @Test
    public void markAndRemoveFavourite() {
        signIn("mark@example.com");
        putFavourite("b1", "UNREAD", 1);
        putFavourite("b2", "UNREAD", 2);
        openFavourites();
        awaitTexts(shelf(), "Đắc Nhân Tâm", "Nhà Giả Kim");

        // Row 1 is b1, the older favourite. For an UNREAD book the popup keeps btnMarkAsUnRead
        // hidden.
        PopupMenu menu = longPressBook(1);
        assertFalse(menu.getMenu().findItem(R.id.btnMarkAsUnRead).isVisible());
        pick(menu, R.id.btnMarkAsRead);
        // The stored document is polled because the status write finishes after the click; the
        // check reads READING_STATUS inside the extras map that putFavourite created.
        TestApp.until(() -> "READ".equals(((Map<?, ?>) favourite("b1").get("extras")).get("READING_STATUS")), 5000);

        // Row 0 is b2. Deleting asks for confirmation through an AlertDialog, and the next line
        // presses its positive button.
        pick(longPressBook(0), R.id.btnDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> favourite("b2") == null, 5000);
        awaitTexts(shelf(), "Nhà Giả Kim");
        TestApp.until(() -> TestApp.texts(shelf()).contains("1 books"), 5000);
    }

    /** A collection opens with its books (a deleted one left out); a reader favourites it and takes it back. */
    @Test
    public void viewUserCollection() {
        // The collection lists b1, then an id with no book document, then b3; the viewer must show
        // only the two titles that exist.
        putCollection("c48", "Sách hay", "owner48", "public_mode", "b1", "deleted48", "b3");
        signIn("viewer@example.com");
        // The viewer gets the collection as JSON, made by mapping the stored document onto
        // UserCollection and serialising it.
        ActivityController<UserCollectionViewerActivity> viewer = TestApp.start(UserCollectionViewerActivity.class,
                new Intent().putExtra("collection", JsonUtils.objectToJson(JsonUtils.mapToObject(collectionDoc("c48"), UserCollection.class))));
        View screen = viewer.get().getWindow().getDecorView();
        assertTrue(TestApp.texts(screen).contains("Sách hay"));
        awaitTexts(screen, "Nhà Giả Kim", "Tuổi Trẻ Đáng Giá Bao Nhiêu");

        // The first click adds one user_favourite_collection row and raises the stored
        // favorite_count from 0 to 1. The 500 ms run lets that settle before the second click
        // removes the row again.
        screen.findViewById(R.id.layoutBtnFavourite).performClick();
        TestApp.until(() -> favouriteCollections("c48").size() == 1, 5000);
        TestApp.until(() -> starsOf("c48") == 1L, 5000);
        TestApp.run(500);
        screen.findViewById(R.id.layoutBtnFavourite).performClick();
        TestApp.until(() -> favouriteCollections("c48").isEmpty(), 5000);
        viewer.pause().stop().destroy();
    }

    /** A named new collection is filled from the bookshelf, saved, and listed under My collections. */
    @Test
    public void createCollection() {
        signIn("maker@example.com");
        putFavourite("b1", "UNREAD", 1);
        putFavourite("b2", "UNREAD", 2);
        openFavourites();
        View tab = FavouriteParentFragment.getInstance().getView();
        ((TabLayout) tab.findViewById(R.id.tabLayoutFavourite)).getTabAt(1).select();
        tab.findViewById(R.id.layoutAddCollection).performClick();
        TestApp.run(500);
        // The name dialog is looked up by its fragment tag after a 500 ms run, so the fragment is
        // already added when the lookup happens.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("collectionNameCreateDialog");
        ((TextInputLayout) dialog.getDialog().findViewById(R.id.txtName)).getEditText().setText("Kinh điển");
        dialog.getDialog().findViewById(R.id.layoutSend).performClick();

        // Saving the name starts UserCollectionDetailActivity. The test starts that screen itself
        // from the recorded intent, because Robolectric only records started activities and does
        // not launch them.
        Intent detail = TestApp.startedScreen(UserCollectionDetailActivity.class);
        ActivityController<UserCollectionDetailActivity> picker = TestApp.start(UserCollectionDetailActivity.class, detail);
        View screen = picker.get().getWindow().getDecorView();
        awaitTexts(screen, "Đắc Nhân Tâm", "Nhà Giả Kim");
        // Clicking both book rows selects them, so the counter text reads 2 out of
        // Const.MAX_COLLECTION_SIZE.
        row(screen, 0).findViewById(R.id.layoutBook).performClick();
        row(screen, 1).findViewById(R.id.layoutBook).performClick();
        assertTrue(TestApp.texts(screen).contains("2/" + Const.MAX_COLLECTION_SIZE));
        screen.findViewById(R.id.layoutAddCollectionBook).performClick();
        // The add button saves the collection and finishes the picker. The saved document is then
        // checked through a user_collection query on the owner's id.
        TestApp.until(() -> picker.get().isFinishing(), 5000);

        List<Map<String, Object>> mine = collectionsOf(uid);
        assertEquals(1, mine.size());
        assertEquals("Kinh điển", mine.get(0).get("name"));
        assertEquals(2, ((List<?>) mine.get(0).get("collectionBooks")).size());
        TestApp.until(() -> TestApp.texts(tab.findViewById(R.id.recyclerViewCollection)).contains("Kinh điển"), 5000);
        picker.pause().stop().destroy();
    }

    /** From My collections an owner renames and re-picks a collection, then deletes it. */
    @Test
    public void editAndDeleteCollection() {
        signIn("editor@example.com");
        putFavourite("b1", "UNREAD", 1);
        // The collection holds b1 and b2 even though only b1 is a favourite; the picker shows both
        // titles.
        putCollection("c50", "Cũ", uid, "private_mode", "b1", "b2");
        openFavourites();
        View tab = FavouriteParentFragment.getInstance().getView();
        ((TabLayout) tab.findViewById(R.id.tabLayoutFavourite)).getTabAt(1).select();
        RecyclerView list = tab.findViewById(R.id.recyclerViewCollection);
        TestApp.until(() -> TestApp.texts(list).contains("Cũ"), 5000);

        // The long press opens a popup. Item id 1 starts the detail screen with editMode set to
        // the string "true", as the assertion below checks.
        pick(longPress(list, 0), 1);
        Intent edit = TestApp.startedScreen(UserCollectionDetailActivity.class);
        assertEquals("true", edit.getStringExtra("editMode"));
        ActivityController<UserCollectionDetailActivity> picker = TestApp.start(UserCollectionDetailActivity.class, edit);
        View screen = picker.get().getWindow().getDecorView();
        awaitTexts(screen, "Nhà Giả Kim", "Đắc Nhân Tâm");
        screen.findViewById(R.id.layoutSetting).performClick();
        TestApp.run(500);
        // The rename dialog belongs to the picker's fragment manager, not to the main screen's.
        DialogFragment rename = (DialogFragment) picker.get().getSupportFragmentManager().findFragmentByTag("collectionNameEditDialog");
        ((TextInputLayout) rename.getDialog().findViewById(R.id.txtName)).getEditText().setText("Mới");
        rename.getDialog().findViewById(R.id.layoutSend).performClick();
        TestApp.until(() -> "Mới".equals(collectionsOf(uid).get(0).get("name")), 5000);
        TestApp.until(() -> !rename.isAdded(), 5000);
        // After row 1 is clicked and the books are saved, the stored collection goes from two
        // books to one.
        row(screen, 1).findViewById(R.id.layoutBook).performClick();
        screen.findViewById(R.id.layoutAddCollectionBook).performClick();
        TestApp.until(() -> ((List<?>) collectionsOf(uid).get(0).get("collectionBooks")).size() == 1, 5000);
        picker.pause().stop().destroy();
        // Once the picker is destroyed, the list in the My collections tab must show the new name.
        TestApp.until(() -> TestApp.texts(list).contains("Mới"), 5000);

        // Item id 2 deletes after confirmation. The owner then has no collections, and the
        // empty-state text becomes visible.
        pick(longPress(list, 0), 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> collectionsOf(uid).isEmpty(), 5000);
        TestApp.until(() -> tab.findViewById(R.id.txtNoCollection).getVisibility() == View.VISIBLE, 5000);
    }

    /** A collection favourited in the viewer and a favourite quotation are listed in their tabs and open on tap. */
    @Test
    public void listFavouriteCollectionsAndQuotations() {
        signIn("fan@example.com");
        putCollection("c50f", "Được yêu thích", "owner50", "public_mode", "b1");
        TestApp.putDoc("quotations", "q50", Map.of("id", "q50", "description", "Học, học nữa", "time", 5L));
        // The favourite row points at q50 through quotationsId and belongs to this uid through
        // user.id.
        TestApp.putDoc("user_favourite_quotations", "fq50", Map.of("id", "fq50", "user", Map.of("id", uid), "quotationsId", "q50", "time", 5L));
        openFavourites();
        View tab = FavouriteParentFragment.getInstance().getView();
        TabLayout tabs = tab.findViewById(R.id.tabLayoutFavourite);
        // Tab 2, favourite collections, starts empty and shows the title_favourite_empty text.
        tabs.getTabAt(2).select();
        TextView none = tab.findViewById(R.id.txtNoFavourite);
        assertEquals(activity.getString(R.string.title_favourite_empty), none.getText().toString());

        ActivityController<UserCollectionViewerActivity> viewer = TestApp.start(UserCollectionViewerActivity.class,
                new Intent().putExtra("collection", JsonUtils.objectToJson(JsonUtils.mapToObject(collectionDoc("c50f"), UserCollection.class))));
        View favourite = viewer.get().findViewById(R.id.layoutBtnFavourite);
        // The favourite button is pressed only once it is clickable. The new favourite must then
        // appear in the tab's list, which stays attached behind the viewer.
        TestApp.until(favourite::isClickable, 5000);
        favourite.performClick();
        RecyclerView collections = tab.findViewById(R.id.recyclerViewFavouriteCollection);
        TestApp.until(() -> TestApp.texts(collections).contains("Được yêu thích"), 5000);
        viewer.pause().stop().destroy();
        // Tapping the favourite row starts the viewer with collection JSON that contains the id
        // c50f.
        collections.getChildAt(0).findViewById(R.id.layoutBook).performClick();
        assertTrue(TestApp.startedScreen(UserCollectionViewerActivity.class).getStringExtra("collection").contains("c50f"));

        // Tab 3 lists favourite quotations, and a tap on one starts QuotationsDetailActivity with
        // the quotation JSON in its extra.
        tabs.getTabAt(3).select();
        RecyclerView quotations = tab.findViewById(R.id.recyclerViewFavouriteQuotations);
        TestApp.until(() -> TestApp.texts(quotations).contains("Học, học nữa"), 5000);
        quotations.getChildAt(0).findViewById(R.id.layoutContent).performClick();
        assertTrue(TestApp.startedScreen(QuotationsDetailActivity.class).getStringExtra("quotations").contains("q50"));
    }

    /** The profile's collection count opens the user's collections; a public profile lists only public ones. */
    @Test
    public void listUserCollections() {
        signIn("lister@example.com");
        putCollection("c51a", "Công khai", uid, "public_mode", "b1");
        putCollection("c51b", "Riêng tư", uid, "private_mode", "b2");
        // The setting tab hosts PrivateUserDetailFragment, and its collection count opens the
        // user's own collection list.
        openTab(R.id.navigation_setting);
        PrivateUserDetailFragment.getInstance().getView().findViewById(R.id.layoutCountOfCollection).performClick();
        Intent own = TestApp.startedScreen(UserDetailCollectionActivity.class);
        ActivityController<UserDetailCollectionActivity> mine = TestApp.start(UserDetailCollectionActivity.class, own);
        // The own list shows both the private and the public collection, in this order, so row 1
        // is the public c51a.
        awaitTexts(mine.get().getWindow().getDecorView(), "Riêng tư", "Công khai");
        row(mine.get().getWindow().getDecorView(), 1).findViewById(R.id.layoutBook).performClick();
        Intent opened = TestApp.startedScreen(UserCollectionViewerActivity.class);
        assertTrue(opened.getStringExtra("collection").contains("c51a"));
        mine.pause().stop().destroy();

        // Opened with a userId and publicAccess set to public_mode, the list keeps only the public
        // collection.
        ActivityController<UserDetailCollectionActivity> shown = TestApp.start(UserDetailCollectionActivity.class,
                new Intent().putExtra("userId", uid).putExtra("userName", "x").putExtra("publicAccess", "public_mode"));
        awaitTexts(shown.get().getWindow().getDecorView(), "Công khai");
        shown.pause().stop().destroy();
    }

    /**
     * Signed out, the bookshelf is empty, My collections asks to sign in, and favouriting a collection opens sign-in;
     * signing in from My collections' prompt fills the tab.
     */
    @Test
    public void signedOutUser() {
        putCollection("c52", "Ai cũng xem", "owner52", "public_mode", "b1");
        openFavourites();
        // Signed out, the shelf's count text reads 0 books.
        assertTrue(TestApp.texts(shelf()).contains("0 books"));
        View tab = FavouriteParentFragment.getInstance().getView();
        ((TabLayout) tab.findViewById(R.id.tabLayoutFavourite)).getTabAt(1).select();
        TextView noCollection = tab.findViewById(R.id.txtNoCollection);
        assertEquals(activity.getString(R.string.title_collection_signin_require), noCollection.getText().toString());
        // While signed out, My collections hides the add-collection entry and shows the sign-in
        // prompt instead.
        assertEquals(View.GONE, tab.findViewById(R.id.layoutAddCollection).getVisibility());

        ActivityController<UserCollectionViewerActivity> viewer = TestApp.start(UserCollectionViewerActivity.class,
                new Intent().putExtra("collection", JsonUtils.objectToJson(JsonUtils.mapToObject(collectionDoc("c52"), UserCollection.class))));
        TestApp.run(500);
        // Favouriting while signed out starts LoginActivity and stores no favourite row.
        viewer.get().findViewById(R.id.layoutBtnFavourite).performClick();
        TestApp.startedScreen(LoginActivity.class);
        assertTrue(favouriteCollections("c52").isEmpty());
        viewer.pause().stop().destroy();

        // Signing in from the tab's own prompt brings My collections and the favourites up to date.
        String owner = LocalAccount.uid("owner@example.com");
        // The collection and the two favourite quotations belong to owner, whose uid is known
        // before sign-in, so they are already stored when the tabs reload after sign-in.
        putCollection("c52o", "Của tôi", owner, "private_mode", "b1");
        for (String q : new String[]{"q1", "q2"}) {
            TestApp.putDoc("quotations", q, Map.of("id", q, "description", "Câu " + q, "time", 5L));
            TestApp.putDoc("user_favourite_quotations", "f" + q, Map.of("id", "f" + q, "user", Map.of("id", owner), "quotationsId", q, "time", 5L));
        }
        // Clicking the sign-in prompt text starts LoginActivity; signInBehindMain then signs in
        // while the main screen is stopped.
        noCollection.performClick();
        TestApp.startedScreen(LoginActivity.class);
        signInBehindMain("owner@example.com");
        TestApp.until(() -> TestApp.texts(tab.findViewById(R.id.recyclerViewCollection)).contains("Của tôi"), 5000);
        ((TabLayout) tab.findViewById(R.id.tabLayoutFavourite)).getTabAt(3).select();
        RecyclerView quotations = tab.findViewById(R.id.recyclerViewFavouriteQuotations);
        TestApp.until(() -> TestApp.texts(quotations).containsAll(Arrays.asList("Câu q1", "Câu q2")), 5000);
    }

    // --- helpers ---

    private void signIn(String email) {
        TestApp.signIn(email);
        // The uid is read back from FirebaseAuth, so the helpers use the id of the account that
        // TestApp signed in.
        uid = FirebaseAuth.getInstance().getUid();
    }

    /** Signs in as a user does: the main screen is paused and stopped behind the login screen, then comes back. */
    private void signInBehindMain(String email) {
        // Pausing and stopping, then restarting and resuming, repeats the lifecycle the main
        // screen goes through while the login screen covers it. This needs openTab to have set
        // controller first.
        controller.pause().stop();
        signIn(email);
        controller.restart().resume();
        TestApp.run(500);
    }

    private void openFavourites() {
        // After the bottom tab is switched, tab 0 of the favourites tab layout, the bookshelf, is
        // selected.
        openTab(R.id.navigation_favourite);
        ((TabLayout) FavouriteParentFragment.getInstance().getView().findViewById(R.id.tabLayoutFavourite)).getTabAt(0).select();
    }

    private void openTab(int item) {
        // Each call starts a new MainActivity and overwrites controller and activity, so a test
        // opens the main screen only once.
        controller = TestApp.startMain();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(item);
        TestApp.run(1000);
    }

    private View shelf() {
        // The fragment is fetched through getInstance on every call, so the shelf lookup always
        // uses the current fragment's view.
        return FavouriteParentFragment.getInstance().getView().findViewById(R.id.favouriteContainer);
    }

    private static View row(View screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The result is null when index is past the laid-out children, so callers use it after
        // awaitTexts has laid the list out.
        return list.getChildAt(index);
    }

    /** Waits until the screen's book list shows exactly these titles, in order. */
    private static void awaitTexts(View screen, String... titles) {
        List<String> want = Arrays.asList(titles);
        // The deadline is 10 seconds of wall time. If it passes, the final assertEquals reports
        // the titles seen last.
        long end = System.currentTimeMillis() + 10000;
        while (!want.equals(titles(screen)) && System.currentTimeMillis() < end) {
            TestApp.run(100);
        }
        assertEquals(want, titles(screen));
    }

    private static List<String> titles(View screen) {
        List<String> out = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // A missing or hidden list counts as showing no titles.
        if (list == null || !list.isShown()) {
            return out;
        }
        // A 1080 by 20000 pixel layout gives the RecyclerView room to bind every row these tests
        // expect; rows outside the laid-out area would not be children and would be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txtTitle);
            // A row with no visible txtTitle adds nothing to the list.
            if (title != null && title.isShown()) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    private PopupMenu longPressBook(int index) {
        // After the long click, the latest popup Robolectric recorded is the one this press
        // opened.
        row(shelf(), index).findViewById(R.id.layoutBook).performLongClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Presses and holds on a row, as the GestureDetector of My collections expects. */
    private static PopupMenu longPress(RecyclerView list, int index) {
        View child = list.getChildAt(index);
        float x = child.getLeft() + 5;
        float y = child.getTop() + 5;
        // Both events share the same down time. The ACTION_UP is stamped after a 1000 ms run, so
        // the touch is held down across that wait.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        TestApp.run(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(PopupMenu menu, int itemId) {
        MenuItem item = menu.getMenu().findItem(itemId);
        // The item's listener is called directly through the shadow, as a tap on the shown menu
        // would call it. The app then gets a 500 ms run to act.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        TestApp.run(500);
    }

    private static void putBook(String id, String name) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("time", 1000L);
        m.put("book_type", "epub");
        // Each book gets a file cover URL named after its id and the same category; all books have
        // time 1000.
        m.put("cover", Collections.singletonMap("url", "file:///covers/" + id + ".jpg"));
        m.put("category", Collections.singletonMap("name", "Sách"));
        TestApp.putDoc("book", id, m);
    }

    private void putFavourite(String bookId, String status, long time) {
        Map<String, Object> f = new HashMap<>();
        // The document id is uid followed by the book id, the same key that favourite() reads
        // back.
        f.put("id", uid + bookId);
        f.put("user", Collections.singletonMap("id", uid));
        f.put("bookId", bookId);
        f.put("time", time);
        Map<String, Object> extras = new HashMap<>();
        extras.put("BOOK_TYPE", "epub");
        // READING_STATUS sits inside the extras map, where markAndRemoveFavourite later checks for
        // READ.
        extras.put("READING_STATUS", status);
        f.put("extras", extras);
        TestApp.putDoc("user_favourite", uid + bookId, f);
    }

    private static void putCollection(String id, String name, String owner, String access, String... books) {
        Map<String, Object> c = new HashMap<>();
        c.put("id", id);
        c.put("name", name);
        Map<String, Object> user = new HashMap<>();
        user.put("id", owner);
        // The owner name is fixed at Lan; the owner id and publicAccess decide which lists show
        // the collection.
        user.put("name", "Lan");
        c.put("user", user);
        c.put("publicAccess", access);
        c.put("time", 10L);
        // favorite_count starts at 0, the baseline starsOf is compared against after a favourite.
        c.put("statistic", Collections.singletonMap("favorite_count", 0L));
        c.put("covers", new ArrayList<>());
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each listed id becomes a book row with time 1, whether or not a book document exists for
        // it.
        for (String b : books) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", b);
            row.put("time", 1L);
            rows.add(row);
        }
        c.put("collectionBooks", rows);
        TestApp.putDoc("user_collection", id, c);
    }

    private static <T> T result(Task<T> task) {
        // The helper waits up to 5 seconds for the task. getResult then returns its value, or
        // throws if the task failed or is still incomplete.
        TestApp.until(task::isComplete, 5000);
        return task.getResult();
    }

    private static Map<String, Object> collectionDoc(String id) {
        return TestApp.getDoc("user_collection", id);
    }

    private Map<String, Object> favourite(String bookId) {
        // markAndRemoveFavourite polls this until it returns null, which happens once the
        // favourite is deleted.
        return TestApp.getDoc("user_favourite", uid + bookId);
    }

    private static long starsOf(String collectionId) {
        // favorite_count is read as a Number and converted to long, so the check works whether the
        // store holds it as a Long or an Integer.
        Object count = ((Map<?, ?>) collectionDoc(collectionId).get("statistic")).get("favorite_count");
        return ((Number) count).longValue();
    }

    private static List<Map<String, Object>> favouriteCollections(String collectionId) {
        // The query matches every user's favourite rows for the collection, not only the current
        // user's.
        return rows(FirebaseFirestore.getInstance().collection("user_favourite_collection")
                .whereEqualTo("collectionId", collectionId).get());
    }

    private static List<Map<String, Object>> collectionsOf(String owner) {
        // The query filters on the nested owner id through the dotted path user.id.
        return rows(FirebaseFirestore.getInstance().collection("user_collection").whereEqualTo("user.id", owner).get());
    }

    private static List<Map<String, Object>> rows(Task<QuerySnapshot> query) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (com.google.firebase.firestore.DocumentSnapshot doc : result(query).getDocuments()) {
            out.add(doc.getData());
        }
        return out;
    }
}
