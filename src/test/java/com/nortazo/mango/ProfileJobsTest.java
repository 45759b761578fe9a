/*
 * Robolectric tests for the account and profile flows: sign-in by One Tap or e-mail link,
 * sign-out, account deletion, the You tab's counts and edit dialogs, the portfolio shelf and
 * public profiles. Every screen a test opens goes through main or screen, which record its
 * ActivityController in screens so tearDown can take each one down. Tests seed documents with
 * TestApp.putDoc, act by clicking views or calling popup menu listeners directly, and then check
 * stored documents, realtime database values read through rtdb, visible texts and started intents.
 * Before any action whose started intent is read with TestApp.nextStarted, drainStarted has to
 * empty the queue so that the next intent read is the one that action started.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.LocalAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.ui.setting.SettingActivity;
import com.nortazo.mango.ui.userdetail.PortfolioBookReorderableActivity;
import com.nortazo.mango.ui.userdetail.PortfolioBookSelectionActivity;
import com.nortazo.mango.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sign-in, sign-out, account deletion, the You tab and public profiles. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Controllers in start order. tearDown walks the whole list, and tests that start MainActivity
     * first reach it again as screens.get(0).
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Signing out makes each test start with no user, so sign-in rows and null-user checks
        // hold from a known state.
        FirebaseAuth.getInstance().signOut();
        // Publishes a common_config JSON with Firestore profile saving switched on. It then waits
        // up to 5000 ms until the cached getter reports the flag, so the tests' profile writes
        // land in the user_profile documents that getDoc reads.
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("common_config",
                "{\"SETTING_ENABLE_SAVE_USER_PROFILE_IN_FIRESTORE\":true}"));
        TestApp.until(ConfigCacheService::getSettingEnableSaveUserProfileInFirestore, 5000);
    }

    /**
     * Selects the navigation_setting item and gives it 1500 ms. Only then does it read the view of
     * PrivateUserDetailFragment.getInstance(), which therefore has to be the fragment the tab just
     * showed.
     */
    private static View youTab(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        TestApp.run(1500);
        return you();
    }

    /** Starts the app, opens the You tab and signs the account in from there. */
    private View signedIn(String email) {
        // The tab is opened before the sign-in, so later asserts read the same tab view after it
        // has updated to show the account.
        View you = youTab(main(null));
        TestApp.signIn(email);
        TestApp.run(1500);
        return you;
    }

    /**
     * The loop body is empty because each nextStarted call takes one intent off the queue. It
     * stops at the first null, so the queue is left empty.
     */
    private static void drainStarted() {
        while (TestApp.nextStarted() != null) {
        }
    }

    private static View you() {
        return PrivateUserDetailFragment.getInstance().getView();
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getUid();
    }

    private static <T> T await(Task<T> task) {
        // Polls isComplete for up to 5000 ms before reading the result. The helper therefore has
        // no waiting of its own beyond this bound.
        TestApp.until(task::isComplete, 5000);
        return task.getResult();
    }

    private static Object rtdb(String path) {
        // Reads one snapshot at the path, relative to the root of the DB_URL database. getValue
        // gives null when nothing is stored there.
        return await(FirebaseDatabase.getInstance(RealtimeServiceFactory.DB_URL).getReference().child(path).get()).getValue();
    }

    private MainActivity main(Intent intent) {
        // With a null intent the launch goes through TestApp.startMain. With an intent,
        // Robolectric's setup drives the activity through create, start and resume with that
        // intent, which lets tests deliver deep links at launch.
        ActivityController<MainActivity> controller = intent == null ? TestApp.startMain()
                : Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private <T extends Activity> T screen(Class<T> type, Intent intent) {
        ActivityController<T> controller = TestApp.start(type, intent);
        screens.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : screens) {
            try {
                // A RuntimeException is swallowed so that an activity the test already finished or
                // destroyed neither fails the teardown nor stops the remaining controllers from
                // being closed.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void menu(int itemId) {
        // Takes the popup menu shown last, which is the one the preceding click opened. It calls
        // that menu's click listener with the item found by id instead of tapping the popup, then
        // waits 500 ms for the result.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        TestApp.run(500);
    }

    /** Opens a menu of the You tab, picks an item and returns the view of the dialog it opens. */
    private static View editDialog(View you, int menuButton, int item, String tag) {
        // The menu button opens the popup, menu picks the item, and the opened dialog is found by
        // tag in the fragment's child fragment manager.
        you.findViewById(menuButton).performClick();
        menu(item);
        return dialog(tag).getView();
    }

    private static View editDialog(View you, int item, String tag) {
        // Uses layoutEditProfile as the menu button, so this overload covers the profile menu.
        // Portfolio edits pass layoutEditPortfolio to the other overload.
        return editDialog(you, R.id.layoutEditProfile, item, tag);
    }

    private static void send(String tag) {
        // Clicks the dialog's send row and then waits 2000 ms, so the write has time to reach the
        // stored documents before the caller asserts on them.
        dialog(tag).getView().findViewById(R.id.layoutSend).performClick();
        TestApp.run(2000);
    }

    private static DialogFragment dialog(String tag) {
        // Returns null when no fragment has the tag. fullPortfolioRefusesNewSlot relies on this to
        // show that no add dialog opened.
        return (DialogFragment) PrivateUserDetailFragment.getInstance().getChildFragmentManager().findFragmentByTag(tag);
    }

    private static void type(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }

    /** The You tab's sign-in opens LoginActivity; One Tap signs the account in and the tab shows it. */
    @Test
    public void logInWithGoogle() {
        // Checks that before sign-in the tab offers Sign in and shows neither Share nor Sign out.
        View you = youTab(main(null));
        List<String> before = TestApp.texts(you);
        assertTrue(before.contains("Sign in") && !before.contains("Share") && !before.contains("Sign out"));
        // Draining first guarantees that the intent read next comes from the sign-up click.
        drainStarted();
        you.findViewById(R.id.layoutSignUp).performClick();
        assertEquals(LoginActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        TestApp.signIn("g66@example.com");
        TestApp.run(3000);
        List<String> texts = TestApp.texts(you);
        assertTrue(texts.toString(), texts.contains("g66@example.com") && texts.contains("Sign out"));
        assertEquals("g66", TestApp.getDoc("user_profile", uid()).get("name"));
        assertNotNull(rtdb("tokens/user_" + uid() + "/token"));
    }

    /** A returning user's sign-in updates the stored profile and keeps its creation time. */
    @Test
    public void logInKeepsProfileCreationTime() {
        // LocalAccount.uid derives the uid from the e-mail, so the profile can be seeded before
        // sign-in under the uid the account will get.
        String uid = LocalAccount.uid("k66@example.com");
        // The seeded profile has name old and createdTime 1000. Sign-in must replace the name with
        // k66 but leave 1000 in place.
        TestApp.putDoc("user_profile", uid, Map.of("id", uid, "name", "old", "createdTime", 1000L));
        signedIn("k66@example.com");
        TestApp.until(() -> "k66".equals(TestApp.getDoc("user_profile", uid).get("name")), 10000);
        assertEquals(1000L, ((Number) TestApp.getDoc("user_profile", uid).get("createdTime")).longValue());
    }

    /** Error path: with no local account One Tap finds no credential and nobody is signed in. */
    @Test
    public void logInWithoutAccountShowsError() {
        // Clearing mango.account leaves no local account for One Tap to find, which drives the
        // error dialog path.
        System.clearProperty("mango.account");
        LoginActivity login = screen(LoginActivity.class, new Intent());
        login.findViewById(R.id.signInButtonGoogle).performClick();
        TestApp.run(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** The e-mail dialog sends a link; the link, opened while the app runs, signs the account in. */
    @Test
    public void logInWithEmailLink() {
        System.setProperty("mango.account", "e67@example.com");
        View you = youTab(main(null));
        drainStarted();
        you.findViewById(R.id.layoutSignUp).performClick();
        // Starts LoginActivity with the very intent the sign-up click started, so any extras the
        // tab added are kept.
        LoginActivity login = screen(LoginActivity.class, TestApp.nextStarted());
        login.findViewById(R.id.signInButtonEmail).performClick();
        TestApp.run(300);
        View dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("signInEmailDialog")).getView();
        type(dialog, R.id.txtEmail, "e67@example.com");
        dialog.findViewById(R.id.layoutSend).performClick();
        TestApp.run(1000);
        String link = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
            link = item.msg.substring(item.msg.indexOf("https://"));
        }
        // Delivers the link as an ACTION_VIEW intent to the running main activity through
        // newIntent, which models opening the link while the app is running.
        screens.get(0).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        TestApp.until(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 10000);
        assertEquals("e67@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        TestApp.run(1000);
        // A successful link sign-in leaves IS_SIGNIN_EMAIL stored as the string true.
        assertEquals("true", new StateRepository(login).getValueById("IS_SIGNIN_EMAIL"));
        assertTrue(TestApp.texts(you).contains("e67@example.com"));
    }

    /** A sign-in link opened without a pending e-mail request signs nobody in. */
    @Test
    public void emailLinkWithoutRequestIsIgnored() {
        System.setProperty("mango.account", "i67@example.com");
        // Deleting LAST_SIGNIN_EMAIL removes any pending e-mail request, so the link with oobCode
        // x has nothing to match.
        new StateRepository(RuntimeEnvironment.getApplication()).delete("LAST_SIGNIN_EMAIL");
        main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mango.nortazo.com/link?mode=signIn&oobCode=x")));
        TestApp.run(3000);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** Signing out after the confirmation shows the sign-in row again. */
    @Test
    public void logOut() {
        View you = signedIn("o68@example.com");
        you.findViewById(R.id.layoutSignOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(1000);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(TestApp.texts(you).contains("Sign in"));
        // Sign-out also removes the stored LAST_FCM_TOKEN entry.
        assertFalse(new StateRepository(you.getContext()).isExists("LAST_FCM_TOKEN"));
    }

    /** Settings' delete row, confirmed, deletes the account and the user's comments. */
    @Test
    public void deleteAccount() {
        // The comment's user.id is the signed-in uid, which marks it as the user's own and so due
        // for deletion with the account.
        View you = signedIn("d69@example.com");
        Map<String, Object> comment = new HashMap<>();
        comment.put("id", "c-del");
        comment.put("content", "mine");
        comment.put("user", Collections.singletonMap("id", uid()));
        TestApp.putDoc("user_comment", "c-del", comment);
        drainStarted();
        you.findViewById(R.id.layoutSetting).performClick();
        SettingActivity settings = screen(SettingActivity.class, TestApp.nextStarted());
        settings.findViewById(R.id.layoutDeleteAccount).performClick();
        TestApp.run(300);
        ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("deleteAccountDialog"))
                .getView().findViewById(R.id.layoutConfirm).performClick();
        TestApp.run(2000);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, settings.findViewById(R.id.layoutDeleteAccount).getVisibility());
        assertNull(TestApp.getDoc("user_comment", "c-del"));
        // Cycles the main activity through pause and resume before the tab's texts are checked for
        // the sign-in row.
        screens.get(0).pause().resume();
        assertTrue(TestApp.texts(you).contains("Sign in"));
    }

    /** The You tab shows the account and its counts of books, collections and comments. */
    @Test
    public void viewMyProfile() {
        System.setProperty("mango.account", "v70@example.com");
        String uid = LocalAccount.uid("v70@example.com");
        // The six documents are three favourites, one collection and two comments, each owned by
        // the uid. They match the expected counts 3, 1 and 2.
        String[] collections = {"user_favourite", "user_favourite", "user_favourite", "user_collection", "user_comment", "user_comment"};
        for (int i = 0; i < collections.length; i++) {
            Map<String, Object> owned = new HashMap<>();
            owned.put("id", "v70-" + i);
            owned.put("user", Collections.singletonMap("id", uid));
            TestApp.putDoc(collections[i], "v70-" + i, owned);
        }
        View you = signedIn("v70@example.com");
        assertEquals("3", text(you, R.id.txtCountOfBook));
        assertEquals("1", text(you, R.id.txtCountOfCollection));
        assertEquals("2", text(you, R.id.txtCountOfComment));
        assertTrue(TestApp.texts(you).contains("v70"));
        // A click on the e-mail text copies the address to the clipboard.
        you.findViewById(R.id.txtEmail).performClick();
        ClipboardManager clipboard = (ClipboardManager) you.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("v70@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The profile menu edits the short description, the display name and the avatar. */
    @Test
    public void editProfile() throws Exception {
        View you = signedIn("p71@example.com");
        type(editDialog(you, R.id.btnUpdateDesc, "updateShortDescDialog"), R.id.txtName, "Reads at night");
        send("updateShortDescDialog");
        assertEquals("Reads at night", TestApp.getDoc("user_profile", uid()).get("shortDesc"));
        assertTrue(TestApp.texts(you).contains("Reads at night"));
        // Saving the description also writes the device id under
        // userdata_status/user_<uid>/MY_USERDETAIL.
        assertEquals(DeviceUtils.getDeviceId(you.getContext()), rtdb("userdata_status/user_" + uid() + "/MY_USERDETAIL/deviceId"));

        type(editDialog(you, R.id.btnChangeName, "updateDisplaynameDialog"), R.id.txtName, "Night Reader");
        send("updateDisplaynameDialog");
        assertTrue(TestApp.texts(you).contains("Night Reader"));
        assertEquals("Night Reader", TestApp.getDoc("user_profile", uid()).get("name"));

        // The image row starts an activity for result, and the answer is supplied by hand with
        // receiveResult.
        editDialog(you, R.id.btnChangeAvatar, "updateAvatarDialog").findViewById(R.id.layoutSelectImage).performClick();
        ShadowActivity main = shadowOf((Activity) you.getContext());
        File png = File.createTempFile("avatar", ".png");
        // Writes a few bytes so the picked file exists and is not empty.
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // Answers the pending request with RESULT_OK and the temp file's file Uri as the picked
        // image.
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        send("updateAvatarDialog");
        Uri photo = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl();
        assertNotNull(photo);
        // The account's new photo Uri and the stored photoUrl must match as strings.
        assertEquals(photo.toString(), TestApp.getDoc("user_profile", uid()).get("photoUrl"));
    }

    /** Blank or unchanged values cannot be sent from the profile dialogs. */
    @Test
    public void editDialogsRefuseBlankOrUnchangedValues() {
        View you = signedIn("q71@example.com");
        View desc = editDialog(you, R.id.btnUpdateDesc, "updateShortDescDialog");
        // A description made only of spaces counts as blank, so send stays disabled.
        type(desc, R.id.txtName, "   ");
        assertFalse(desc.findViewById(R.id.layoutSend).isEnabled());
        dialog("updateShortDescDialog").dismiss();
        View name = editDialog(you, R.id.btnChangeName, "updateDisplaynameDialog");
        // The name dialog opens with the current name q71, so send starts disabled. Typing "q71 ",
        // which differs only by a trailing space, must not enable it.
        assertFalse(name.findViewById(R.id.layoutSend).isEnabled());
        type(name, R.id.txtName, "q71 ");
        assertFalse(name.findViewById(R.id.layoutSend).isEnabled());
        dialog("updateDisplaynameDialog").dismiss();
        // The avatar dialog cannot send before an image is picked.
        assertFalse(editDialog(you, R.id.btnChangeAvatar, "updateAvatarDialog").findViewById(R.id.layoutSend).isEnabled());
    }

    /** The share row sends the own profile link /users/<uid>. */
    @Test
    public void shareMyProfile() {
        View you = signedIn("s72@example.com");
        drainStarted();
        you.findViewById(R.id.layoutShare).performClick();
        Intent chooser = TestApp.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the shared text has
        // to end with the /users/<uid> link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://mango.nortazo.com/users/" + uid()));
    }

    /** Creating the portfolio, adding a slot holding a favourite book and renaming the shelf. */
    @Test
    public void portfolio() {
        View you = signedIn("f73@example.com");
        Map<String, Object> book = new HashMap<>();
        book.put("id", "pb73");
        book.put("name", "Shelf book");
        // The book and a favourite of it owned by the user are seeded, so the selection list has
        // the book at position 0.
        TestApp.putDoc("book", "pb73", book);
        Map<String, Object> favourite = new HashMap<>();
        favourite.put("id", "fav73");
        favourite.put("bookId", "pb73");
        favourite.put("time", 1);
        favourite.put("user", Collections.singletonMap("id", uid()));
        TestApp.putDoc("user_favourite", "fav73", favourite);
        // With no portfolio yet, the empty-state button creates one, stored under the uid in
        // user_portfolio.
        you.findViewById(R.id.btnNoData).performClick();
        TestApp.run(2000);
        assertNotNull(TestApp.getDoc("user_portfolio", uid()));
        View add = editDialog(you, R.id.layoutEditPortfolio, R.id.btnAddBook, "addPortfolioBookDialog");
        drainStarted();
        add.findViewById(R.id.layoutSelectBook).performClick();
        PortfolioBookSelectionActivity pick = screen(PortfolioBookSelectionActivity.class, TestApp.nextStarted());
        TestApp.run(1000);
        ((RecyclerView) pick.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.layoutBook).performClick();
        pick.findViewById(R.id.layoutAddCollectionBook).performClick();
        TestApp.run(1000);
        assertEquals("Shelf book", text(add, R.id.txtBookName));
        type(add, R.id.txtName, "Best of the year");
        send("addPortfolioBookDialog");
        assertTrue(TestApp.texts(you).toString(), TestApp.texts(you).contains("Best of the year"));
        // portfolioBooks is a map keyed by slot id. With a single slot, its first value is the new
        // slot.
        Map<?, ?> slots = (Map<?, ?>) TestApp.getDoc("user_portfolio", uid()).get("portfolioBooks");
        assertEquals("pb73", ((Map<?, ?>) slots.values().iterator().next()).get("bookId"));

        type(editDialog(you, R.id.layoutEditPortfolio, R.id.btnChangeName, "updatePortfolioNameDialog"), R.id.txtName, "My shelf");
        send("updatePortfolioNameDialog");
        assertEquals("My shelf", TestApp.getDoc("user_portfolio", uid()).get("name"));
        assertTrue(TestApp.texts(you).contains("My shelf"));
    }

    /** Stores a portfolio of the given number of slots, "Slot 0" (weight 0) first, for the account. */
    private static String portfolioOf(String email, int size) {
        // Sets mango.account, so a later signedIn signs this account in. Slots s0 to s(size-1) get
        // titles Slot i and weight i; for example, size 3 stores s0/0, s1/1 and s2/2.
        System.setProperty("mango.account", email);
        String uid = LocalAccount.uid(email);
        Map<String, Object> slots = new HashMap<>();
        for (int i = 0; i < size; i++) {
            Map<String, Object> slot = new HashMap<>();
            slot.put("id", "s" + i);
            slot.put("title", "Slot " + i);
            slot.put("weight", i);
            slots.put("s" + i, slot);
        }
        Map<String, Object> portfolio = new HashMap<>();
        portfolio.put("id", uid);
        portfolio.put("name", "Shelf");
        portfolio.put("portfolioBooks", slots);
        TestApp.putDoc("user_portfolio", uid, portfolio);
        return uid;
    }

    /** A portfolio holding the maximum of slots opens no add dialog. */
    @Test
    public void fullPortfolioRefusesNewSlot() {
        // Seeds exactly Const.MAX_USER_PORTFOLIO_SIZE slots, the boundary at which adding must be
        // refused.
        portfolioOf("m73@example.com", Const.MAX_USER_PORTFOLIO_SIZE);
        View you = signedIn("m73@example.com");
        TestApp.run(1500);
        you.findViewById(R.id.layoutEditPortfolio).performClick();
        menu(R.id.btnAddBook);
        // The refusal shows as a missing dialog and a toast, not as a disabled button.
        assertNull(dialog("addPortfolioBookDialog"));
        assertEquals("Your portfolio is full", ShadowToast.getTextOfLatestToast());
    }

    /** Sort: the first slot dropped on the third swaps the two; each row shows its slot and rank. */
    @Test
    public void sortPortfolio() {
        String uid = portfolioOf("o73@example.com", 3);
        View you = signedIn("o73@example.com");
        TestApp.run(1500);
        drainStarted();
        you.findViewById(R.id.layoutEditPortfolio).performClick();
        menu(R.id.btnSort);
        PortfolioBookReorderableActivity sort = screen(PortfolioBookReorderableActivity.class, TestApp.nextStarted());
        TestApp.run(1000);
        RecyclerView list = sort.findViewById(R.id.recyclerView);
        // Reads the activity's private simpleCallback field by reflection and calls onMove with
        // the holders at positions 0 and 2, in place of a drag gesture.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(sort, "simpleCallback");
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        TestApp.run(1000);
        // After the move the rows read Slot 2, Slot 1 and Slot 0 with ranks 1 to 3. In storage s2
        // now has weight 0 and s0 has weight 2.
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals("Slot " + (2 - i), text(row, R.id.txtTitle));
            assertEquals(String.valueOf(i + 1), text(row, R.id.txtRank));
        }
        Map<?, ?> slots = (Map<?, ?>) TestApp.getDoc("user_portfolio", uid).get("portfolioBooks");
        assertEquals(0L, ((Number) ((Map<?, ?>) slots.get("s2")).get("weight")).longValue());
        assertEquals(2L, ((Number) ((Map<?, ?>) slots.get("s0")).get("weight")).longValue());
    }

    /** The link /users/<id> opens that user's public profile with name, shelf and public counts; it can be shared. */
    @Test
    public void viewPublicProfile() {
        Map<String, Object> profile = new HashMap<>();
        profile.put("id", "u-other");
        profile.put("name", "Other Reader");
        profile.put("shortDesc", "Poems only");
        TestApp.putDoc("user_profile", "u-other", profile);
        Map<String, Object> slot = new HashMap<>();
        slot.put("id", "s1");
        slot.put("title", "Favourite poet");
        slot.put("weight", 1);
        Map<String, Object> portfolio = new HashMap<>();
        portfolio.put("id", "u-other");
        portfolio.put("name", "Poetry shelf");
        portfolio.put("portfolioBooks", Collections.singletonMap("s1", slot));
        TestApp.putDoc("user_portfolio", "u-other", portfolio);
        // One collection is public_mode and one private_mode. The expected collection count of 1
        // shows that only the public one is counted.
        for (String access : new String[]{"public_mode", "private_mode"}) {
            Map<String, Object> collection = new HashMap<>();
            collection.put("id", "uc-" + access);
            collection.put("publicAccess", access);
            collection.put("user", Collections.singletonMap("id", "u-other"));
            TestApp.putDoc("user_collection", "uc-" + access, collection);
        }
        drainStarted();
        main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mango.nortazo.com/users/u-other")));
        // A one-element array lets the lambda keep the intent it took off the queue, since a
        // lambda can only capture an effectively final variable.
        Intent[] opened = new Intent[1];
        TestApp.until(() -> (opened[0] = TestApp.nextStarted()) != null, 10000);
        PublicUserDetailActivity screen = screen(PublicUserDetailActivity.class, opened[0]);
        TestApp.run(2000);
        List<String> texts = TestApp.texts(screen);
        assertTrue(texts.toString(), texts.contains("Other Reader") && texts.contains("Poems only")
                && texts.contains("Poetry shelf") && texts.contains("Favourite poet") && !texts.contains("Sign out"));
        // The decor view is used as the search root so that any view in the activity's window can
        // be found by id.
        assertEquals("1", text(screen.getWindow().getDecorView(), R.id.txtCountOfCollection));
        drainStarted();
        screen.findViewById(R.id.btnShare).performClick();
        TestApp.run(300);
        Intent send = TestApp.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://mango.nortazo.com/users/u-other"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
