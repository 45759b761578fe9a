package com.nortazo.mango.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserPurchaseHistory;
import com.nortazo.mango.model.event.OnBillingResultErrorEvent;
import com.nortazo.mango.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.mango.model.event.OnNoPurchaseHistoryEvent;
import com.nortazo.mango.model.event.OnPurchasesUpdatedEvent;
import com.nortazo.mango.model.event.OnSaveAcknowledgePurchaseEvent;
import com.nortazo.mango.model.event.OnSavePurchaseHistoryEvent;
import com.nortazo.mango.ui.common.EventBusUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Drives the Play Billing client for subscriptions. Answers arrive on the main thread and are
 * passed on as events: the purchased plan as OnInitSubscriptionProductsEvent (MyApplication and
 * SubscriptionPlanActivity), purchases to acknowledge as OnSaveAcknowledgePurchaseEvent, new
 * purchases as OnSavePurchaseHistoryEvent, failures as OnBillingResultErrorEvent. Every request
 * first connects the client when it is not connected.
 */
public class BillingService {

    private static final BillingService INSTANCE = new BillingService();

    private Context context;
    private BillingClient billingClient;

    public static BillingService getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new client (dropping the old connection) and connects it. Once connected, the
     * subscription state is checked again: whitelist and owned purchases.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        stopConnection();
        executeWhenReady(() -> SubscriptionPlanService.getInstance(MainActivity.mainActivityInstance).runCheck(),
                billingResult -> EventBusUtils.post(new OnBillingResultErrorEvent(billingResult)));
    }

    public void stopConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Reads the owned subscriptions and publishes the purchased plan (empty when none). Purchases
     * not yet acknowledged are queued for acknowledgement.
     */
    public void getAndUpdatePurchases() {
        queryPurchases(new PurchasesCallback() {
            @Override
            public void onPurchases(List<Purchase> purchases) {
                EventBusUtils.post(new OnInitSubscriptionProductsEvent(findRegisteredProduct(purchases)));
            }

            @Override
            public void onError(BillingResult billingResult) {
                EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
            }
        });
    }

    /**
     * For the subscription plan screen: the purchased plan (empty when none) starts the product
     * list. A failed query leaves the screen with what it already shows.
     */
    public void getCurrentSubscriptionPlan() {
        queryPurchases(new PurchasesCallback() {
            @Override
            public void onPurchases(List<Purchase> purchases) {
                Optional<String> registeredProduct = findRegisteredProduct(purchases);
                if (!registeredProduct.isPresent()) {
                    EventBusUtils.post(new OnNoPurchaseHistoryEvent());
                }
                EventBusUtils.post(new OnInitSubscriptionProductsEvent(registeredProduct));
            }

            @Override
            public void onError(BillingResult billingResult) {
                EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                EventBusUtils.post(new OnNoPurchaseHistoryEvent());
            }
        });
    }

    /**
     * The listener gets the details of the product, or the failed result with an empty list.
     */
    public void getProductDetail(String productId, String productType, ProductDetailsResponseListener listener) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()))
                .build();
        executeWhenReady(() -> billingClient.queryProductDetailsAsync(params, listener),
                billingResult -> listener.onProductDetailsResponse(billingResult, new ArrayList<>()));
    }

    /**
     * Opens the store's purchase sheet for the offer. The outcome comes back through the client's
     * listener as OnPurchasesUpdatedEvent.
     */
    public void launchBillingFlow(ProductDetails productDetails, String offerToken, Activity activity) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()))
                .build();
        executeWhenReady(() -> {
                    BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.w("MANGO", "Billing flow not started: " + billingResult);
                    }
                },
                billingResult -> EventBusUtils.post(new OnBillingResultErrorEvent(billingResult)));
    }

    /**
     * Handles the result of a purchase flow. Each purchased item becomes the registered plan, is
     * recorded in the user's purchase history and, when not yet acknowledged, queued for
     * acknowledgement. A plan already owned is read again from the store.
     */
    public void doProcessPurchasesUpdate(OnPurchasesUpdatedEvent event) {
        try {
            BillingResult billingResult = event.getBillingResult();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                getAndUpdatePurchases();
                return;
            }
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || event.getPurchases() == null) {
                EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                return;
            }

            for (Purchase purchase : event.getPurchases()) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.getProducts().isEmpty()) {
                    continue;
                }
                EventBusUtils.post(new OnInitSubscriptionProductsEvent(Optional.of(purchase.getProducts().get(0))));
                savePurchaseHistory(purchase);
                if (!purchase.isAcknowledged()) {
                    EventBusUtils.post(new OnSaveAcknowledgePurchaseEvent(purchase.getOrderId(), purchase.getPurchaseToken()));
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Acknowledges the purchase with the store. The handler gets what 0 on success, what 1 (obj =
     * the debug message) otherwise.
     */
    public void acknowledgePurchaseLocal(String orderId, String purchaseToken, Handler handler) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        executeWhenReady(() -> billingClient.acknowledgePurchase(params, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        handler.sendEmptyMessage(0);
                    } else {
                        Log.w("MANGO", "Acknowledge of order " + orderId + " failed: " + billingResult);
                        handler.sendMessage(Message.obtain(handler, 1, billingResult.getDebugMessage()));
                    }
                }),
                billingResult -> handler.sendMessage(Message.obtain(handler, 1, billingResult.getDebugMessage())));
    }

    private void queryPurchases(PurchasesCallback callback) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        executeWhenReady(() -> billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                callback.onError(billingResult);
                return;
            }
            callback.onPurchases(purchases);
        }), callback::onError);
    }

    /**
     * The product of the latest purchased subscription; purchases not yet acknowledged are posted
     * for acknowledgement on the way. Pending purchases do not count.
     */
    private Optional<String> findRegisteredProduct(List<Purchase> purchases) {
        Purchase latest = null;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.getProducts().isEmpty()) {
                continue;
            }
            if (!purchase.isAcknowledged()) {
                EventBusUtils.post(new OnSaveAcknowledgePurchaseEvent(purchase.getOrderId(), purchase.getPurchaseToken()));
            }
            if (latest == null || purchase.getPurchaseTime() > latest.getPurchaseTime()) {
                latest = purchase;
            }
        }
        return latest == null ? Optional.empty() : Optional.of(latest.getProducts().get(0));
    }

    /**
     * Only for a signed-in user; the order id is the history id, so saving an order twice keeps
     * one record.
     */
    private void savePurchaseHistory(Purchase purchase) {
        User currentUser = UserService.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        UserPurchaseHistory history = new UserPurchaseHistory();
        history.setId(purchase.getOrderId());
        history.setUser(currentUser);
        history.setOrderId(purchase.getOrderId());
        history.setProductId(purchase.getProducts().get(0));
        history.setPurchaseToken(purchase.getPurchaseToken());
        history.setTime(purchase.getPurchaseTime());
        EventBusUtils.post(new OnSavePurchaseHistoryEvent(history));
    }

    /**
     * Runs the request at once when the client is connected; otherwise connects first (building
     * the client when init has not run yet) and runs it, or hands the failed result to onFailure.
     */
    private void executeWhenReady(Runnable request, FailureCallback onFailure) {
        if (billingClient == null) {
            if (context == null) {
                context = MyApplication.getAppContext().getApplicationContext();
            }
            billingClient = BillingClient.newBuilder(context)
                    .setListener((billingResult, purchases) ->
                            EventBusUtils.post(new OnPurchasesUpdatedEvent(billingResult, purchases)))
                    .enablePendingPurchases()
                    .build();
        }
        if (billingClient.isReady()) {
            request.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    request.run();
                } else {
                    onFailure.onFailure(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("MANGO", "Billing service disconnected");
            }
        });
    }

    private interface FailureCallback {
        void onFailure(BillingResult billingResult);
    }

    private interface PurchasesCallback {
        void onPurchases(List<Purchase> purchases);

        void onError(BillingResult billingResult);
    }
}
