/*
 * Shows the subscription plans the user can buy and hands a chosen plan to BillingService for
 * purchase. onCreate builds the views, shows the spinner and starts a background whitelist lookup,
 * and onResume asks BillingService for the current subscription plan each time. The rest is driven
 * by EventBus events received between onStart and onStop. An OnInitSubscriptionProductsEvent makes
 * getProductList query each configured product, and each answer returns as an
 * OnLoadedSubscriptionProductDetailEvent. Once every configured product has a detail,
 * initSubscriptionPlan builds the sorted list and shows it. The static lists
 * subscriptionProductDetails and dataList outlive any single instance of the activity.
 */
package com.nortazo.mango.ui.activity.subscriptionplan;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserSubscriptionPlanWhitelist;
import com.nortazo.mango.model.event.OnBillingPurchaseErrorEvent;
import com.nortazo.mango.model.event.OnBillingResultErrorEvent;
import com.nortazo.mango.model.event.OnInitSubscriptionProductsEvent;
import com.nortazo.mango.model.event.OnLoadedSubscriptionProductDetailEvent;
import com.nortazo.mango.model.event.OnNoPurchaseHistoryEvent;
import com.nortazo.mango.model.event.OnPurchaseBuyEvent;
import com.nortazo.mango.model.subscriptionplan.BillingEnv;
import com.nortazo.mango.model.subscriptionplan.SubscriptionProductItem;
import com.nortazo.mango.model.subscriptionplan.SubscriptionProductRemoteConfig;
import com.nortazo.mango.service.BillingService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.subscriptionplan.listview.SubscriptionProductItemAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 訂閱方案
 */
public class SubscriptionPlanActivity extends NoInternetBarActivity {

    /**
     * Set to this in onCreate and used as the context by the billing callbacks and event handlers.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    private ProgressBar progressSearchResult;
    private TextView txtNoData;
    private ImageView imageViewAvatar;
    private FloatingActionButton btnClose;
    private NestedScrollView layoutSubscriptionParent;
    private TextView txtIntroduction;
    private TextView txtPaymentNote;

    /**
     * Replaced in getProductList, and its size is the number of product details the loaded-detail
     * handler waits for before building the list.
     */
    private List<SubscriptionProductRemoteConfig> subscriptionProductRemoteConfigs = new LinkedList<>();
    /**
     * Static, so its entries survive across instances of this activity, and this file only ever
     * adds to it, keyed by product id.
     */
    public static List<ProductDetails> subscriptionProductDetails = new LinkedList<>();
    /**
     * Static list that initSubscriptionPlan clears and refills, and the same object is handed to
     * the adapter.
     */
    private static List<SubscriptionProductItem> dataList = new ArrayList<>();
    private SubscriptionProductItemAdapter recyclerViewAdapter;
    private BillingService billingService = BillingService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_subscription_plan);
        activity = this;

        setAdjustMarginBottom(false);

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        btnClose = (FloatingActionButton) activity.findViewById(R.id.btnClose);
        imageViewAvatar = (ImageView) activity.findViewById(R.id.imageViewAvatar);
        progressSearchResult = (ProgressBar) activity.findViewById(R.id.progressSearchResult);
        txtNoData = (TextView) activity.findViewById(R.id.txtNoData);
        layoutSubscriptionParent = (NestedScrollView) activity.findViewById(R.id.layoutSubscriptionParent);

        txtIntroduction = (TextView) activity.findViewById(R.id.txtIntroduction);
        txtPaymentNote = (TextView) activity.findViewById(R.id.txtPaymentNote);
        // Runs after both note TextViews are looked up, because initPaymentNote writes into them.
        initPaymentNote();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        // From here the order matters: initDataList must run before showResult, which uses
        // recyclerView and its adapter when subscriptionProductDetails is already non-empty, as it
        // can be from an earlier visit. With finished false, an empty list only hides the plan
        // layout and leaves the spinner running.
        checkLoginAvatar(activity);

        // 初始化 dataList
        initDataList(activity);

        // 顯示列表結果
        showResult(activity, false);

        // Returns at once and does its network lookup on a separate thread, so it does not hold up
        // the rest of the setup.
        checkSubscriptionPlanWhiteList();

        setBookCoverAlpha(0.15f);
        doOnChangeHomeCover();
    }

    private void initPaymentNote() {
        // All three strings are looked up by name through MainActivity.mainActivityInstance, so
        // that instance must already exist.
        String top = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_notice_top");
        String bottom = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_notice_bottom");
        String third = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_notice_bank_transfer");

        // When hasAdult is false the bank-transfer note is placed above the bottom note, joined by
        // an HTML line break; otherwise only the bottom note is shown.
        boolean hasAdult = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());

        String content;
        if (!hasAdult) {
            content = third + "<br>" + bottom;
        } else {
            content = bottom;
        }

        // The top string is a format pattern filled with the maximum discount setting, so its
        // placeholder must match that value's type or String.format throws.
        top = String.format(top, ConfigCacheService.getSettingMaxPercentDiscount());

        txtIntroduction.setText(Html.fromHtml(top, Html.FROM_HTML_MODE_COMPACT));
        txtPaymentNote.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        // LinkMovementMethod makes the anchors in the HTML payment note clickable.
        txtPaymentNote.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 顯示列表結果
     * @param activity
     * @param finished
     */
    private void showResult(Activity activity, boolean finished) {
        // With no product details, finished true swaps the spinner for the no-data text, while
        // finished false leaves the spinner as it is because loading is still under way; the plan
        // layout is hidden in both cases.
        if (CollectionUtils.isEmpty(subscriptionProductDetails)) {
            if (finished) {
                txtNoData.setVisibility(View.VISIBLE);
                progressSearchResult.setVisibility(View.GONE);
            }
            layoutSubscriptionParent.setVisibility(View.GONE);
        } else {
            recyclerViewAdapter.setDataList(dataList);
            // Clearing the recycled view pool stops view holders bound to the old list from being
            // reused before notifyDataSetChanged rebinds them.
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            if (finished) {
                txtNoData.setVisibility(View.GONE);
                progressSearchResult.setVisibility(View.GONE);
            }
            // In the non-empty case the spinner is hidden whatever finished is.
            progressSearchResult.setVisibility(View.GONE);
            layoutSubscriptionParent.setVisibility(View.VISIBLE);
        }
    }

    private void initDataList(Activity activity) {
        // 初始化列表內容
        recyclerView = (RecyclerView) this.activity.findViewById(R.id.recyclerView);
        // A one-column grid, so plans are stacked vertically.
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(this.activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new SubscriptionProductItemAdapter(this.activity, dataList);
        recyclerView.setAdapter(recyclerViewAdapter);

        // The spinner stays visible until a showResult call hides it.
        progressSearchResult.setVisibility(View.VISIBLE);
    }

    private void checkLoginAvatar(Activity activity) {
        try {
            // With no current user the avatar keeps whatever the layout set.
            User currentUser = UserService.getInstance().getCurrentUser();
            if (currentUser != null) {
                String avatar = currentUser.getPhotoUrl();

                if (avatar != null) {
                    try {
                        // Loads with the application context and a circle crop, and falls back to
                        // default_image on a load error or a null model.
                        Glide.with(activity.getApplicationContext())
                                .load(avatar)
                                .transform(new CircleCrop())
                                .apply(GlideConst.defaultRequestOptions())
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(imageViewAvatar);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    try {
                        // An empty name throws StringIndexOutOfBoundsException and a null name
                        // throws NullPointerException; both are caught below and only logged.
                        String noAvatarName = String.valueOf(currentUser.getName().charAt(0));
                        // ColorGenerator picks the colour from the id's hash, so the same user id
                        // always gets the same colour.
                        int color = ColorGenerator.MATERIAL.getColor(currentUser.getId());
                        TextDrawable drawable = TextDrawable.builder()
                                .buildRound(noAvatarName, color);
                        imageViewAvatar.setImageDrawable(drawable);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * 獲得帳戶已購買的商品列表
     */
    private void getPurchaseHistory() {
        billingService.getCurrentSubscriptionPlan();
    }

    /**
     * 獲得商品列表
     * @param activity
     * @param registerProductId
     */
    private void getProductList(Activity activity, Optional<String> registerProductId) {
        try {
            // BillingEnv.PROD.name() is the constant name, so the key is "SETTING_PURCHASE_PROD";
            // if that key is absent, nothing is requested and the spinner keeps running.
            String key = "SETTING_PURCHASE_" + BillingEnv.PROD.name();
            if (ConfigCacheService.hasSettingKey(key)) {
                Object value = ConfigCacheService.getSettingValue(key);
                // The cached setting value is serialised and parsed again to turn it into a typed
                // list of configs.
                String json = JsonUtils.objectToJson(value);
                subscriptionProductRemoteConfigs = JsonUtils.jsonToObject(json, new TypeToken<List<SubscriptionProductRemoteConfig>>() {});
                // Sends one query per configured product, and each answer comes back separately;
                // the loaded-detail handler collects them until all have arrived.
                for (SubscriptionProductRemoteConfig config : subscriptionProductRemoteConfigs) {
                    String productId = config.getId();
                    String productType = config.getType();
                    // 查詢商品列表
                    billingService.getProductDetail(productId, productType, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            // Process the result.
                            if (billingResult.getResponseCode() != 0) {
                                EventBusUtils.post(new OnBillingResultErrorEvent(billingResult));
                                showResult(activity, true);
                                return;
                            }
                            // registerProductId travels with the details so the plan the user
                            // already holds can be marked.
                            EventBusUtils.post(new OnLoadedSubscriptionProductDetailEvent(productDetailsList, registerProductId));
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * 初始化顯示訂閱方案列表
     * @param activity
     * @param subscriptionRemoteConfigs
     * @param productDetails
     * @param registerProductId
     */
    private void initSubscriptionPlan(Activity activity, List<SubscriptionProductRemoteConfig> subscriptionRemoteConfigs, List<ProductDetails> productDetails, Optional<String> registerProductId) {
        try {
            // Maps product id to weight; a duplicate id in the config makes toMap throw, which the
            // outer catch turns into the error toast event.
            Map<String, Integer> map = subscriptionRemoteConfigs.stream().collect(Collectors.toMap(SubscriptionProductRemoteConfig::getId, SubscriptionProductRemoteConfig::getWeight));
            // Sorts by ascending weight, so weights A=2 and B=1 give the order B, A. A product id
            // missing from the config leaves map.get null and throws, which the outer catch
            // handles.
            List<ProductDetails> sortList = productDetails.stream().sorted((productDetail1, productDetail2) -> map.get(productDetail1.getProductId()).compareTo(map.get(productDetail2.getProductId()))).collect(Collectors.toCollection(LinkedList::new));
            dataList.clear();
            for (int i = 0; i < sortList.size(); i++) {
                try {
                    ProductDetails productDetail = sortList.get(i);
                    if (map.containsKey(productDetail.getProductId())) {
                        SubscriptionProductItem item = new SubscriptionProductItem();
                        item.setId(productDetail.getProductId());

                        item.setProduct(productDetail);
                        item.setName(productDetail.getName());
                        item.setDescription(productDetail.getDescription());
                        item.setType(productDetail.getProductType());
                        // Takes the price from the first offer's first pricing phase; a product
                        // with no offers throws here and is skipped by the inner catch, while the
                        // other products are still added.
                        item.setFormattedPrice(productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                        // True only when the registered id is present and equals this product's
                        // id.
                        item.setRegistered((registerProductId.isPresent() && registerProductId.get().equals(productDetail.getProductId())));
                        item.setOfferToken(productDetail.getSubscriptionOfferDetails().get(0).getOfferToken());
                        item.setWeight(map.get(productDetail.getProductId()));
                        dataList.add(item);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }

            // 顯示列表結果
            showResult(activity, true);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(new OnBillingPurchaseErrorEvent("title_subscription_plan_error", CuteToast.ERROR));
        }
    }

    /**
     * 檢查使用者是否在白名單
     */
    private void checkSubscriptionPlanWhiteList() {
        try {
            User currentUser = UserService.getInstance().getCurrentUser();
            if (currentUser == null) {
                return;
            }
            String email = currentUser.getEmail();
            // Only whether this Optional holds a value is checked; its content is not used.
            Optional<?> inWhiteList = SubscriptionPlanService.getInWhitelist();
            if (inWhiteList.isPresent()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The whitelist record is fetched by the user's email off the main
                            // thread. The dialog opens only when a record with an expiry time
                            // comes back, and its created time may still be null.
                            UserSubscriptionPlanWhitelist inSubscriptionPlanWhitelist = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getInSubscriptionPlanWhitelist(email);
                            if (inSubscriptionPlanWhitelist != null && inSubscriptionPlanWhitelist.getExpiredTime() != null) {
                                Long createdTime = inSubscriptionPlanWhitelist.getCreatedTime();
                                Long expiredTime = inSubscriptionPlanWhitelist.getExpiredTime();
                                String note = inSubscriptionPlanWhitelist.getNote();
                                new SubscriptionPlanWhitelistBottomDialog(activity, createdTime, expiredTime, note)
                                        .show(((FragmentActivity) activity).getSupportFragmentManager(), "planWhitelistBottomDialog");
                            }
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while the
        // activity is stopped are not delivered to it.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 獲得帳戶已購買的商品列表
        getPurchaseHistory();
    }

    /**
     * ThreadMode.MAIN makes these handlers run on the main thread even when the event is posted
     * from a billing callback thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoadedSubscriptionProductDetailEvent event) {
        // An event with no details is ignored.
        if (!CollectionUtils.isEmpty(event.getProductDetails())) {
            for (ProductDetails productDetail : event.getProductDetails()) {
                // Adds only product ids not already stored, so a repeated answer for the same
                // product is not counted twice.
                if (subscriptionProductDetails.stream().noneMatch(detail -> detail.getProductId().equals(productDetail.getProductId()))) {
                    subscriptionProductDetails.add(productDetail);
                }
            }
            // Builds the list only when the stored count equals the config count. With three
            // configured products, the third answer triggers the build; if a product never comes
            // back, the list is never built.
            if (!CollectionUtils.isEmpty(subscriptionProductDetails) && subscriptionProductDetails.size() == subscriptionProductRemoteConfigs.size()) {
                // 初始化商品列表
                initSubscriptionPlan(activity, subscriptionProductRemoteConfigs, subscriptionProductDetails, event.getRegisterProductId());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnInitSubscriptionProductsEvent event) {
        // Records the registered product before the product list is requested.
        SubscriptionPlanService.setRegisteredProduct(event.getRegisteredProductId());

        // 獲得商品列表
        getProductList(activity, event.getRegisteredProductId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPurchaseBuyEvent event) {
        // The item carries both the ProductDetails and the offer token taken from its first offer
        // in initSubscriptionPlan.
        billingService.launchBillingFlow(event.getPurchaseItem().getProduct(), event.getPurchaseItem().getOfferToken(), activity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNoPurchaseHistoryEvent event) {
        // Refreshes the view without the finished state, so an empty list keeps the spinner
        // running.
        showResult(activity, false);
    }
}
