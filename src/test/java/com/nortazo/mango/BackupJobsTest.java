/*
 * Robolectric tests that drive the backup screens only through their views, popup menus and
 * dialogs. They run against a local Drive stub server and a WorkManager that uses a synchronous
 * executor. Most tests chain the same helpers: openBackup reaches the screen through settings,
 * signInDrive answers the account request, and backUp waits for the success toast. The stored
 * result is then read back with latestRecord, or from the backup history service. Blocking service
 * reads go through off(), which runs them on another thread. tearDown clears the purchases, the
 * Firebase user, the Drive helper data and the event bus, so tests do not leak state into each
 * other.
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
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.api.services.drive.stub.LocalDriveServer;
import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.UserBackup;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.RealtimeServiceFactory;
import com.nortazo.mango.ui.activity.backup.BackupActivity;
import com.nortazo.mango.ui.activity.backup.BackupHistoryActivity;
import com.nortazo.mango.ui.activity.backup.BackupWorker;
import com.nortazo.mango.ui.activity.backup.DriveServiceHelper;
import com.nortazo.mango.ui.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /**
     * This account name is both the Firebase sign-in name and the text expected in the account
     * label after Drive sign-in.
     */
    private static final String EMAIL = "reader@example.com";
    /**
     * A state key that is saved before a backup and expected back after a restore.
     */
    private static final String BOOK_KEY = "READER_BOOK_ID_CACHE_7";
    /**
     * Set by each openBackup call, so a test can pause and stop the last opened backup screen.
     */
    private ActivityController<BackupActivity> backupScreen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. The stub's URL is known only after it starts,
        // and it is then put into the mango.drive.url system property.
        LocalDriveServer.start(0);
        System.setProperty("mango.drive.url", LocalDriveServer.getUrl());
        // With SynchronousExecutor, enqueued work runs on the thread that triggers it instead of
        // on a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() throws Exception {
        BillingClient.ownedPurchases.clear();
        FirebaseAuth.getInstance().signOut();
        DriveServiceHelper.getInstance().clearData();
        TestApp.resetEventBus();
    }

    /** The account menu signs the Drive account in and out; backing up then only warns. */
    @Test
    public void signsGoogleDriveInAndOut() throws Exception {
        BackupActivity screen = openBackup();
        TextView account = screen.findViewById(R.id.txtGoogleAccId);
        View backupButton = screen.findViewById(R.id.layoutDoBackup);
        // Before Drive sign-in, the label shows the not-signed-in title and the backup button is
        // disabled.
        assertEquals(str(R.string.title_backup_restore_google_not_sign_in), account.getText().toString());
        assertFalse(backupButton.isEnabled());

        signInDrive(screen);
        assertEquals(EMAIL, account.getText().toString());
        assertTrue(backupButton.isEnabled());

        // This signs Drive out through the account popup.
        menu(screen.findViewById(R.id.layoutSignInGoogle), R.id.btnSignOut);
        assertEquals(str(R.string.title_backup_restore_google_not_sign_in), account.getText().toString());
        // After sign-out, a backup attempt only shows the warning toast. No work is enqueued under
        // the BackupWorker class-name tag.
        backupButton.performClick();
        TestApp.run(300);
        assertTrue(ShadowToast.showedToast(str(R.string.title_backup_restore_google_not_sign_in_msg)));
        assertTrue(WorkManager.getInstance(screen).getWorkInfosByTag(BackupWorker.class.getName()).get().isEmpty());
    }

    /** "Back up now" zips the reader data, uploads it to Drive and shows the new backup. */
    @Test
    public void backsUpToDriveAndShowsTheLatestBackup() throws Exception {
        BackupActivity screen = openBackup();
        signInDrive(screen);
        UserBackup record = backUp(screen);

        assertEquals(EMAIL, record.getGoogleId());
        Map<?, ?> extras = record.getExtras();
        List<String> entries = new ArrayList<>();
        // The uploaded zip is downloaded straight from the stub, using the Drive v3 media path and
        // the file id kept in the record's extras.
        try (InputStream in = new URL(LocalDriveServer.getUrl() + "drive/v3/files/" + extras.get("BACKUP_FILE_ID") + "?alt=media").openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        }
        // The uploaded zip holds exactly two entries.
        assertEquals(2, entries.size());
        // unpaid: no record in the backup history
        assertTrue(firestoreBackups().isEmpty());
    }

    /** A backup that ends while the screen is away leaves the button usable when it is opened again. */
    @Test
    public void backupEndingWhileAwayFreesTheButton() throws Exception {
        BackupActivity screen = openBackup();
        signInDrive(screen);
        screen.findViewById(R.id.layoutDoBackup).performClick();
        // Pausing and stopping the screen lets the backup finish while no backup screen is in the
        // foreground.
        backupScreen.pause().stop();
        // The test waits for the static BACKUP_BUTTON_LOCK to clear, then checks that a newly
        // started screen shows the button enabled.
        TestApp.until(() -> !BackupActivity.BACKUP_BUTTON_LOCK.get(), 10000);
        assertTrue(TestApp.start(BackupActivity.class, new Intent()).get().findViewById(R.id.layoutDoBackup).isEnabled());
    }

    /** Restoring the latest backup brings the reader data back and records the restore. */
    @Test
    public void restoresTheLatestBackup() throws Exception {
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        // Only the path string is stored as the value; no file is created there.
        String bookPath = RuntimeEnvironment.getApplication().getFilesDir() + "/books/a.epub";
        state.save(new RealmState(BOOK_KEY, bookPath));
        BackupActivity screen = openBackup();
        signInDrive(screen);
        backUp(screen);
        // Deleting the key after the backup means only the restore can bring it back.
        state.delete(BOOK_KEY);

        restoreLatest(screen);
        TestApp.until(() -> state.isExists(BOOK_KEY), 10000);
        assertEquals(bookPath, state.getValueById(BOOK_KEY));
        // The restore is recorded on the latest backup record.
        TestApp.until(() -> latestRecord().getLatestRestore() != null, 5000);
        assertTrue(ShadowToast.showedToast(str(R.string.title_backup_restore_backup_restore_successful)));
    }

    /** A signed-out Drive or a backup whose file does not match its hash is not restored. */
    @Test
    public void refusesRestoreWhenSignedOutOrTheFileIsCorrupt() throws Exception {
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        BackupActivity screen = openBackup();
        signInDrive(screen);
        backUp(screen);
        // This value is written after the backup. The last assert checks that the refused restores
        // left it in place.
        state.save(new RealmState(BOOK_KEY, "kept"));

        // First case: restore while Drive is signed out.
        menu(screen.findViewById(R.id.layoutSignInGoogle), R.id.btnSignOut);
        restoreLatest(screen);
        TestApp.run(1000);
        assertTrue(ShadowToast.showedToast(str(R.string.title_backup_restore_google_not_sign_in_msg)));

        // Second case: the latest record is read, its stored file hash is replaced, and it is
        // pushed back, so the uploaded file no longer matches it.
        UserBackup tampered = off(() -> RealtimeServiceFactory.pickService().getLastBackupById(uid() + "_latest")).get();
        tampered.getExtras().put("BACKUP_FILE_HASH", "0000");
        off(() -> { RealtimeServiceFactory.pickService().pushUserBackup(tampered); return null; });
        // A new screen is opened and signed in to Drive before restoring, so this failure comes
        // from the hash and not from sign-in.
        screen = openBackup();
        signInDrive(screen);
        restoreLatest(screen);
        TestApp.until(() -> ShadowToast.showedToast(str(R.string.title_backup_restore_backup_restore_failed)), 10000);
        assertEquals("kept", state.getValueById(BOOK_KEY));
    }

    /** Unpaid: "Choose another backup" asks for a subscription instead of opening the history. */
    @Test
    public void backupHistoryAsksUnpaidUsersToSubscribe() {
        BackupActivity screen = openBackup();
        signInDrive(screen);
        backUp(screen);
        // Clears the screens started so far, so the nextStarted check below sees only what the
        // menu item starts.
        drainStarted();
        menu(screen.findViewById(R.id.layoutRestore), R.id.btnChange);
        // The title is compared with literal English text, so this check depends on the
        // default-language resources.
        assertEquals("Choose another backup", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.btnChange).getTitle().toString());
        TestApp.run(500);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("requiredSubsPlanBottomDialog"));
        // A null result means the menu item started no screen.
        assertNull(TestApp.nextStarted());
    }

    /** Paid (purchase marked by the test): backups are listed and can be deleted. */
    @Test
    public void backupHistoryListsAndDeletesSubscriberBackups() throws Exception {
        // The purchase JSON is added to BillingClient's owned purchases, which makes this user a
        // subscriber for the rest of the test.
        BillingClient.ownedPurchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"vip_month\","
                + "\"purchaseToken\":\"tok1\",\"purchaseTime\":1,\"acknowledged\":true}", ""));
        BackupActivity screen = openBackup();
        signInDrive(screen);
        backUp(screen);
        // For a paid user, the backup also appears in the history service.
        TestApp.until(() -> !firestoreBackups().isEmpty(), 5000);
        drainStarted();
        menu(screen.findViewById(R.id.layoutRestore), R.id.btnChange);
        Intent open = TestApp.nextStarted();
        assertEquals(BackupHistoryActivity.class.getName(), open.getComponent().getClassName());
        BackupHistoryActivity history = TestApp.start(BackupHistoryActivity.class, open).get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        TestApp.until(() -> list.getAdapter().getItemCount() == 1, 5000);
        // The RecyclerView is measured and laid out by hand, because it creates no view holders
        // without a layout pass and findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutDelete).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> firestoreBackups().isEmpty(), 5000);
        TestApp.until(() -> history.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE, 5000);
    }

    /** The settings sheet schedules the daily job, whose run backs up once a day. */
    @Test
    public void autoDailyBackupIsScheduledAndRunsOncePerDay() throws Exception {
        BackupActivity screen = openBackup();
        signInDrive(screen);
        screen.findViewById(R.id.layoutSetting).performClick();
        TestApp.run(500);
        CompoundButton auto = screen.getSupportFragmentManager().findFragmentByTag("backupBottomDialog")
                .getView().findViewById(R.id.btnAutoDailyBackup);
        // The auto-backup switch starts off and is then turned on.
        assertFalse(auto.isChecked());
        auto.performClick();

        WorkManager workManager = WorkManager.getInstance(screen);
        // The daily job is unique work named "dailyBackupJob". Its first WorkInfo is read.
        WorkInfo job = workManager.getWorkInfosForUniqueWork("dailyBackupJob").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, job.getState());
        // setInitialDelayMet makes the test driver run the enqueued job now instead of after its
        // delay.
        WorkManagerTestInitHelper.getTestDriver(screen).setInitialDelayMet(job.getId());
        TestApp.until(() -> latestRecord() != null && latestRecord().isAutoJob(), 10000);
        String firstId = latestRecord().getId();
        TestApp.run(1000);
        // setPeriodDelayMet runs the periodic job a second time. An unchanged latest record id
        // shows that the second run on the same day made no new backup.
        WorkManagerTestInitHelper.getTestDriver(screen).setPeriodDelayMet(job.getId());
        TestApp.run(2000);
        assertEquals(firstId, latestRecord().getId());

        // Turning the switch off cancels the unique work.
        auto.performClick();
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("dailyBackupJob").get().get(0).getState());
    }

    /**
     * Opens the main screen, signs in the Firebase user and opens settings. Its backup row starts
     * an intent, and the backup screen is started from it. The helper then waits until the
     * latest-backup progress view is gone.
     */
    private BackupActivity openBackup() {
        TestApp.startMain();
        TestApp.signIn(EMAIL);
        SettingActivity settings = TestApp.start(SettingActivity.class, new Intent()).get();
        settings.findViewById(R.id.layoutBackupRestore).performClick();
        backupScreen = TestApp.start(BackupActivity.class, TestApp.nextStarted());
        BackupActivity screen = backupScreen.get();
        TestApp.until(() -> screen.findViewById(R.id.progressLatestResult).getVisibility() == View.GONE, 5000);
        return screen;
    }

    /**
     * The loop runs until nextStarted returns null, which drops every queued start.
     */
    private static void drainStarted() {
        while (TestApp.nextStarted() != null) {
            // drop the screens started so far
        }
    }

    private static void signInDrive(BackupActivity screen) {
        // The sign-in menu starts an activity for result. Its own request intent is handed back as
        // RESULT_OK with request code 1, standing in for the account picker's answer.
        menu(screen.findViewById(R.id.layoutSignInGoogle), R.id.btnSignIn);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        screen.onActivityResult(1, Activity.RESULT_OK, request);
        // Takes one entry off the started queue, so it cannot show up in a later nextStarted
        // check.
        TestApp.nextStarted();
        TestApp.run(200);
    }

    private static UserBackup backUp(BackupActivity screen) {
        screen.findViewById(R.id.layoutDoBackup).performClick();
        // Waits up to 10 s for the success toast, then requires the latest-backup section to be
        // visible.
        TestApp.until(() -> ShadowToast.showedToast(str(R.string.title_backup_restore_backup_successful)), 10000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutLatestBackup).getVisibility());
        return latestRecord();
    }

    private static void restoreLatest(BackupActivity screen) {
        menu(screen.findViewById(R.id.layoutRestore), R.id.btnRestore);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Clicks the anchor, then calls the latest popup's listener directly with the chosen item, so
     * the popup never has to be shown or laid out.
     */
    private static void menu(View anchor, int item) {
        anchor.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static UserBackup latestRecord() {
        // The latest record is stored under the id uid + "_latest". An empty Optional becomes null
        // here.
        return off(() -> RealtimeServiceFactory.pickService().getLastBackupById(uid() + "_latest")).orElse(null);
    }

    private static List<?> firestoreBackups() {
        // Reads the first page, up to 20 rows, of the user's backup history through the
        // TAMARIND_FIREBASE provider.
        return off(() -> NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchUserBackup(uid(), 0, 20, null).getRows());
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Runs a blocking service call off the main thread, as the app does. */
    private static <T> T off(Callable<T> call) {
        // The call runs on a new thread while TestApp.until polls isDone for up to 5 s. A failure
        // in the call is rethrown as an AssertionError carrying the cause, so the test fails.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        TestApp.until(task::isDone, 5000);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
