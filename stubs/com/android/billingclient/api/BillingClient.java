// Stand-in for the Play Billing client: no store here, so it answers unpaid. Products come from a catalogue file, purchases only from tests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Product catalogue: the JSON file named by the system property {@value #CATALOGUE_PROPERTY}, read at each
 * product query; without it the store lists no product. Format: a JSON array of
 * {"id", "name", "description", "type" ("subs"|"inapp"),
 *  "offers": [{"offerToken", "pricingPhases": [{"formattedPrice"}]}]}.
 * Owned purchases: {@link #ownedPurchases}, empty; the stand-in never adds to it (a test may).
 */
public class BillingClient {
    public static final String CATALOGUE_PROPERTY = "mango.billing.products";

    /** What the store knows this user owns. Starts empty and is never filled by the stand-in. */
    public static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; Play Billing's client uses it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // Ready at once, and setup always answers OK on the main looper; Play Billing connects
        // asynchronously and can report a failed setup instead.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> catalogue = readCatalogue();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(product.getProductId())
                        && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> catalogue = readCatalogue();
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            if (isOfType(purchase, params.getProductType(), catalogue)) {
                found.add(purchase);
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** No purchase goes through here: the flow ends as cancelled, told to the listener and returned. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        BillingResult cancelled = result(BillingResponseCode.USER_CANCELED, "Purchases cannot be made here.");
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(cancelled, null));
        }
        return cancelled;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        BillingResult answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
                answer = result(BillingResponseCode.OK, "");
            }
        }
        BillingResult finalAnswer = answer;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(finalAnswer));
    }

    /** A purchase whose products the catalogue does not know counts as any type. */
    private static boolean isOfType(Purchase purchase, String productType, List<ProductDetails> catalogue) {
        for (String productId : purchase.getProducts()) {
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(productId)) {
                    return details.getProductType().equals(productType);
                }
            }
        }
        return true;
    }

    private static List<ProductDetails> readCatalogue() {
        String path = System.getProperty(CATALOGUE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return Collections.emptyList();
        }
        List<ProductDetails> catalogue = new ArrayList<>();
        try {
            JSONArray products = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
                JSONArray offerArray = product.optJSONArray("offers");
                for (int j = 0; offerArray != null && j < offerArray.length(); j++) {
                    JSONObject offer = offerArray.getJSONObject(j);
                    List<ProductDetails.PricingPhase> phases = new ArrayList<>();
                    JSONArray phaseArray = offer.optJSONArray("pricingPhases");
                    for (int k = 0; phaseArray != null && k < phaseArray.length(); k++) {
                        JSONObject phase = phaseArray.getJSONObject(k);
                        phases.add(new ProductDetails.PricingPhase(phase.optString("formattedPrice")));
                    }
                    offers.add(new ProductDetails.SubscriptionOfferDetails(offer.optString("offerToken"),
                            new ProductDetails.PricingPhases(phases)));
                }
                catalogue.add(new ProductDetails(product.getString("id"), product.optString("name"),
                        product.optString("description"), product.optString("type", ProductType.SUBS),
                        ProductType.SUBS.equals(product.optString("type", ProductType.SUBS)) ? offers : null));
            }
        } catch (Exception e) {
            Log.w("BillingClient", "cannot read the product catalogue " + path + ": " + e.getMessage(), e);
            return Collections.emptyList();
        }
        return catalogue;
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected: call startConnection first.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing; in Play Billing, build() throws IllegalArgumentException unless pending
         * purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with a null listener; Play Billing's build() throws IllegalArgumentException
         * when no purchases-updated listener is set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
