package com.nortazo.mango.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.User;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The user's subscription state, read by every ad and premium check through hasRegistered(). It is
 * registered only while billing reports a purchased plan (setRegisteredProduct, from
 * OnInitSubscriptionProductsEvent) or the signed-in e-mail has an unexpired entry in the
 * subscription plan whitelist (runCheck). Both start empty in each process.
 */
public class SubscriptionPlanService {

    private static final SubscriptionPlanService INSTANCE = new SubscriptionPlanService();

    private static volatile Optional<String> registeredProduct = Optional.empty();

    /**
     * The whitelisted e-mail, when the current user has an active whitelist entry.
     */
    private static volatile Optional<String> inWhitelist = Optional.empty();

    private MainActivity activity;

    public static SubscriptionPlanService getInstance(MainActivity activity) {
        INSTANCE.activity = activity;
        return INSTANCE;
    }

    public static boolean hasRegistered() {
        return registeredProduct.isPresent() || inWhitelist.isPresent();
    }

    public static void setRegisteredProduct(Optional<String> productId) {
        registeredProduct = productId != null ? productId : Optional.empty();
    }

    public static Optional<String> getInWhitelist() {
        return inWhitelist;
    }

    public static void reset() {
        registeredProduct = Optional.empty();
        inWhitelist = Optional.empty();
    }

    /**
     * Looks the signed-in user up in the whitelist on a worker thread, then asks billing for the
     * purchases again on the main thread; its answer updates the registered product.
     */
    public void runCheck() {
        final MainActivity currentActivity = activity;
        new Thread(new Runnable() {
            public void run() {
                try {
                    User currentUser = UserService.getInstance().getCurrentUser();
                    if (currentUser == null || StringUtils.isBlank(currentUser.getEmail())) {
                        inWhitelist = Optional.empty();
                    } else {
                        boolean whitelisted = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .isInSubscriptionPlanWhitelist(currentUser.getEmail());
                        inWhitelist = whitelisted ? Optional.of(currentUser.getEmail()) : Optional.empty();
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

                Runnable refreshPurchases = () -> BillingService.getInstance().getAndUpdatePurchases();
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(refreshPurchases);
                } else {
                    new Handler(Looper.getMainLooper()).post(refreshPurchases);
                }
            }
        }).start();
    }
}
