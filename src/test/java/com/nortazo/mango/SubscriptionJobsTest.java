/*
 * Robolectric tests of the subscription features: the plan list and a cancelled buy, acknowledging
 * an owned purchase, ignoring a pending one, the e-mail whitelist, and the ad gate in front of
 * reading a book. Each test first seeds what the store or backend holds, through
 * BillingClient.ownedPurchases or TestApp.putDoc, then starts screens and waits with TestApp.until
 * or TestApp.run. setUp points the billing client at a temporary catalogue of two subscription
 * products and publishes a config naming the same two ids. tearDown empties static state that
 * would otherwise carry into the next test of this class. openPlans reaches the plan screen as a
 * user does, through the block-ads row in Settings, and keeps it in current.
 */
package com.nortazo.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.nortazo.mango.repository.AcknowledgePurchaseRepository;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.mango.ui.setting.SettingActivity;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {

    private static final String EMAIL = "payer@example.com";
    /**
     * The body of a JSON object without its braces: publish adds them, so a test can append more
     * keys after a comma. It turns ad blocking on and lists both catalogue ids, vip_month with
     * weight 2 and vip_year with weight 1.
     */
    private static final String CONFIG = "\"SETTING_ENABLE_BLOCK_ADS\":true,\"SETTING_PURCHASE_PROD\":["
            + "{\"id\":\"vip_month\",\"type\":\"subs\",\"weight\":2},{\"id\":\"vip_year\",\"type\":\"subs\",\"weight\":1}]";

    @Before
    public void setUp() throws Exception {
        // The billing client rereads this file at each product query, so the file must exist
        // before any plan screen asks for products.
        File catalogue = File.createTempFile("products", ".json");
        Files.write(catalogue.toPath(), ("[" + product("vip_month", "VIP tháng", "29.000 ₫") + ","
                + product("vip_year", "VIP năm", "299.000 ₫") + "]").getBytes(StandardCharsets.UTF_8));
        System.setProperty(BillingClient.CATALOGUE_PROPERTY, catalogue.getPath());
        publish(CONFIG);
    }

    @After
    public void tearDown() throws Exception {
        // These statics live as long as the JVM and are shared by every test in this class. Owned
        // purchases, the signed-in user, plan state, listed products and the event bus are each
        // reset here.
        BillingClient.ownedPurchases.clear();
        FirebaseAuth.getInstance().signOut();
        SubscriptionPlanService.reset();
        SubscriptionPlanActivity.subscriptionProductDetails.clear();
        TestApp.resetEventBus();
    }

    /** The plans show with their prices; buying ends at the store's (unpaid) answer. */
    @Test
    public void showsPlansAndABuyEndsAtTheStoreAnswer() {
        RecyclerView plans = openPlans(true);
        // Rows come out vip_year first, the reverse of the catalogue file and in ascending weight
        // order. Row 0 is therefore the yearly plan and row 1 the monthly one.
        assertEquals("VIP năm", text(plans, 0, R.id.txtName));
        assertEquals("29.000 ₫", text(plans, 1, R.id.txtPrice));

        // The billing client answers every buy with USER_CANCELED, posted to the purchases
        // listener. The screen ends on its cancel toast, and no plan becomes registered.
        row(plans, 0).findViewById(R.id.layoutBuy).performClick();
        TestApp.run(500);
        assertTrue(ShadowToast.showedToast(str(R.string.title_subscription_plan_user_cancel)));
        assertFalse(SubscriptionPlanService.hasRegistered());
    }

    /** A signed-out user tapping "block ads" is sent to sign in. */
    @Test
    public void blockAdsAsksASignedOutUserToSignIn() {
        TestApp.startMain();
        SettingActivity settings = TestApp.start(SettingActivity.class, new Intent()).get();
        // Startup starts screens of its own. Emptying the queue first makes the next Intent read
        // the one from the block-ads tap.
        drainStarted();
        settings.findViewById(R.id.layoutBlockAds).performClick();
        // With no user signed in, the tap must start LoginActivity. If nothing started,
        // nextStarted gives null and this line throws.
        assertEquals(LoginActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
    }

    /** An owned, unacknowledged purchase is acknowledged and marks its plan registered. */
    @Test
    public void ownedPurchaseIsAcknowledgedAndRegistered() throws Exception {
        // The tests pass purchase state 1 for an owned purchase and 2 for a pending one. The token
        // here becomes "t-GPA.7".
        Purchase purchase = purchase("GPA.7", "vip_month", 1);
        BillingClient.ownedPurchases.add(purchase);
        RecyclerView plans = openPlans(true);
        // The acknowledge call matches this token and sets the flag on this same object, which
        // sits in ownedPurchases.
        TestApp.until(purchase::isAcknowledged, 10000);
        // The acknowledge record is kept by order id and counts as finished once its state reads
        // "done".
        TestApp.until(() -> "done".equals(new AcknowledgePurchaseRepository(RuntimeEnvironment.getApplication())
                .getById("GPA.7").get().getSate()), 5000);
        assertEquals("vip_month", new StateRepository(RuntimeEnvironment.getApplication()).getValueById("SUBSCRIPTION_PLAN_REGISTERED_PRODUCT"));
        // Row 1 is vip_month, the bought plan: its registered label shows and its buy button is
        // gone.
        assertEquals(View.VISIBLE, row(plans, 1).findViewById(R.id.txtRegistered).getVisibility());
        assertEquals(View.GONE, row(plans, 1).findViewById(R.id.layoutBuy).getVisibility());
    }

    /** A pending purchase neither registers the plan nor is acknowledged. */
    @Test
    public void pendingPurchaseDoesNotCount() {
        Purchase purchase = purchase("GPA.8", "vip_year", 2);
        BillingClient.ownedPurchases.add(purchase);
        openPlans(true);
        // A fixed wait rather than until, because the test checks that something does not happen
        // within three seconds.
        TestApp.run(3000);
        assertFalse(SubscriptionPlanService.hasRegistered());
        assertFalse(purchase.isAcknowledged());
    }

    /** A whitelisted e-mail counts as subscribed and the plan screen shows its dates. */
    @Test
    public void whitelistedUserSeesTheWhitelistSheet() {
        // Thirty days ahead: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. That is above the int
        // maximum of 2,147,483,647, so the 30L keeps the product a long.
        long due = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        putWhitelist("w1", "gift@example.com", due);
        TestApp.startMain();
        // Signs in after startMain, as signIn needs. The test expects the whitelisted e-mail alone
        // to mark the user registered.
        TestApp.signIn("gift@example.com");
        TestApp.until(SubscriptionPlanService::hasRegistered, 5000);
        openPlans(false);
        // openPlans(false) leaves the plan screen in current. The sheet is found by its fragment
        // tag and may attach some time after the screen starts.
        TestApp.until(() -> current.getSupportFragmentManager().findFragmentByTag("planWhitelistBottomDialog") != null, 5000);
        Fragment sheet = current.getSupportFragmentManager().findFragmentByTag("planWhitelistBottomDialog");
        TextView content = sheet.getView().findViewById(R.id.txtSubscriptionPlanWhitelistContent);
        // The sheet text must contain the due time formatted with DateTimeUtils and
        // Const.YYYY__MM__DD.
        assertTrue(content.getText().toString().contains(DateTimeUtils.formatTime(due, Const.YYYY__MM__DD)));
    }

    /** An expired whitelist entry does not count. */
    @Test
    public void expiredWhitelistDoesNotCount() {
        // Expired one second before the test, so the entry already lies in the past when the app
        // reads it.
        putWhitelist("w2", "late@example.com", System.currentTimeMillis() - 1000);
        TestApp.startMain();
        TestApp.signIn("late@example.com");
        TestApp.run(3000);
        assertFalse(SubscriptionPlanService.hasRegistered());
    }

    /** No ad ever fills, so the read button's ad gate falls back and the book opens. */
    @Test
    public void readingGoesOnWhenNoAdFills() {
        // Publishes the base config plus the bypass key, as one common_config object.
        publish(CONFIG + ",\"SETTING_ENABLE_BYPASS_LOAD_ERROR_ADS\":true");
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        // Removing the timestamp first lets the last check prove that this read wrote it.
        state.delete("LAST_SHOW_ADS_TIME");
        TestApp.startMain();
        BookDetailActivity detail = openBook("b-ads");
        detail.findViewById(R.id.layoutDocSach).performClick();
        TestApp.run(500);
        Fragment ask = detail.getSupportFragmentManager().findFragmentByTag("rewardAdsDialog");
        // The watch-ads dialog may or may not appear. When it does, tapping its watch button must
        // still lead to the book, since no ad ever fills.
        if (ask != null) {
            ask.getView().findViewById(R.id.layoutWatchAds).performClick();
        }
        // Opening the book must raise the backend's download_count from the 0 set in openBook to
        // 1.
        TestApp.until(() -> downloads("b-ads") == 1, 5000);
        TestApp.until(() -> state.isExists("LAST_SHOW_ADS_TIME"), 3000);
    }

    /** A subscriber reads with no ad gate at all. */
    @Test
    public void subscriberReadsWithoutAdGate() {
        // Added before startup, so the app's first purchase query already finds the yearly plan
        // owned.
        BillingClient.ownedPurchases.add(purchase("GPA.9", "vip_year", 1));
        TestApp.startMain();
        TestApp.until(SubscriptionPlanService::hasRegistered, 5000);
        StateRepository state = new StateRepository(RuntimeEnvironment.getApplication());
        state.delete("LAST_SHOW_ADS_TIME");
        BookDetailActivity detail = openBook("b-paid");
        detail.findViewById(R.id.layoutDocSach).performClick();
        TestApp.until(() -> downloads("b-paid") == 1, 5000);
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("rewardAdsDialog"));
        assertFalse(state.isExists("LAST_SHOW_ADS_TIME"));
    }

    private BookDetailActivity openBook(String id) {
        // The same JSON serves as the book's backend document and as the "book" extra of the
        // detail screen's Intent. It starts download_count at 0 and names one epub file.
        String json = "{\"id\":\"" + id + "\",\"name\":\"Sách " + id + "\",\"book_type\":\"epub\",\"lang\":\"vi\","
                + "\"author\":{\"id\":\"a1\",\"name\":\"Tác giả\"},\"category\":{\"id\":\"c1\",\"name\":\"Truyện\"},"
                + "\"all_category_ids\":[\"c1\"],\"statistic\":{\"download_count\":0},"
                + "\"book_file\":{\"id\":\"" + id + "-f\",\"name\":\"" + id + ".epub\",\"ext\":\"epub\"}}";
        TestApp.putDoc("book", id, JsonUtils.jsonToObject(json, new TypeToken<Map<String, Object>>() {}));
        return TestApp.start(BookDetailActivity.class, new Intent().putExtra("book", json)).get();
    }

    private static long downloads(String bookId) {
        Object stats = TestApp.getDoc("book", bookId).get("statistic");
        // Casting through Number reads the count whether the backend holds it as a long or a
        // floating value. A missing document or a non-map statistic throws here.
        return ((Number) ((Map<?, ?>) stats).get("download_count")).longValue();
    }

    private RecyclerView openPlans(boolean start) {
        if (start) {
            TestApp.startMain();
            TestApp.signIn(EMAIL);
        }
        SettingActivity settings = TestApp.start(SettingActivity.class, new Intent()).get();
        drainStarted();
        settings.findViewById(R.id.layoutBlockAds).performClick();
        // The plan screen is started with the Intent the block-ads tap produced, so it gets that
        // Intent's extras.
        current = TestApp.start(SubscriptionPlanActivity.class, TestApp.nextStarted()).get();
        RecyclerView plans = current.findViewById(R.id.recyclerView);
        // Both catalogue products must be listed before any row is read.
        TestApp.until(() -> plans.getAdapter().getItemCount() == 2, 5000);
        // Measuring and laying out at 1000 by 3000 pixels creates the view holders. Without it,
        // findViewHolderForAdapterPosition gives null and row throws.
        plans.measure(0, 0);
        plans.layout(0, 0, 1000, 3000);
        return plans;
    }

    /**
     * The plan screen last opened by openPlans, read by tests that look for its fragments.
     */
    private SubscriptionPlanActivity current;

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static Purchase purchase(String orderId, String product, int state) {
        try {
            // The purchase token is "t-" plus the order id, which is the value the acknowledge
            // step matches on.
            return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + product + "\",\"purchaseToken\":\"t-"
                    + orderId + "\",\"purchaseTime\":1,\"purchaseState\":" + state + "}", "");
        } catch (Exception e) {
            // Turns the constructor's checked exception into a test failure.
            throw new AssertionError(e);
        }
    }

    private static void putWhitelist(String id, String email, long expired) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("email", email);
        // A millisecond time that the whitelist tests set in the future or in the past.
        entry.put("expired_time", expired);
        entry.put("createdTime", System.currentTimeMillis());
        entry.put("note", "tặng");
        TestApp.putDoc("user_subscription_plan_whitelist", id, entry);
    }

    private static String product(String id, String name, String price) {
        // Written in the catalogue format the billing client reads. billingPeriod is included, but
        // that reader takes only formattedPrice.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"subs\",\"offers\":[{\"offerToken\":\"o-" + id
                + "\",\"pricingPhases\":[{\"formattedPrice\":\"" + price + "\",\"billingPeriod\":\"P1M\"}]}]}";
    }

    private static void publish(String commonConfig) {
        // Wraps the body in braces and sends common_config as the only key.
        FirebaseRemoteConfig.getInstance().publish(Collections.singletonMap("common_config", "{" + commonConfig + "}"));
    }

    private static void drainStarted() {
        // Pulls Intents until the queue is empty, so the next nextStarted call sees only later
        // ones.
        while (TestApp.nextStarted() != null) {
            // drop the screens started so far
        }
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
