/*
 * Shows the signed-in user's own profile page: avatar, name, email, short description, three
 * counts, share, settings and sign-out controls, and a grid of the user's portfolio books.
 * checkLogin fills the header and wires its buttons, and initPortfolio builds the grid over the
 * static dataList. onResume reruns most of these checks each time the page comes back. Work that
 * calls services or the network runs on plain threads and hands its result to the main looper
 * before touching views. EventBus handlers on the main thread react to login, logout, profile
 * edits and portfolio changes, either by patching dataList or by clearing it and reloading through
 * cleanPortfolio.
 */
package com.nortazo.mango.ui.userdetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnAddPortfolioBookEvent;
import com.nortazo.mango.model.event.OnChangedAvatarEvent;
import com.nortazo.mango.model.event.OnChangedDisplayNameEvent;
import com.nortazo.mango.model.event.OnChangedPortfolioNameEvent;
import com.nortazo.mango.model.event.OnChangedShortDescEvent;
import com.nortazo.mango.model.event.OnCleanAllCommunityEvent;
import com.nortazo.mango.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.mango.model.event.OnDeletePortfolioBookEvent;
import com.nortazo.mango.model.event.OnLoginSuccessEvent;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnMainActivityResultEvent;
import com.nortazo.mango.model.event.OnReLoginEvent;
import com.nortazo.mango.model.event.OnReloadPortfolioEvent;
import com.nortazo.mango.model.event.OnRunSeqBubbleAnimationEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnSyncMyUserdetailStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnUpdateMyUserdetailStatusEvent;
import com.nortazo.mango.model.event.OnUpdatePortfolioBookEvent;
import com.nortazo.mango.model.event.OnUpdatePortfolioOrderEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.BookCacheKey;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.PortfolioService;
import com.nortazo.mango.service.UserCacheService;
import com.nortazo.mango.service.UserProfileService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.login.UpdateAvatarDialog;
import com.nortazo.mango.ui.activity.login.UpdateDisplaynameDialog;
import com.nortazo.mango.ui.activity.login.UpdateShortDescDialog;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.IHiddenFragment;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.common.NoInternetFragment;
import com.nortazo.mango.ui.setting.SettingActivity;
import com.nortazo.mango.ui.userdetail.listview.PortfolioBookAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppToast;
import com.nortazo.mango.utils.BubbleAnimationUtils;
import com.nortazo.mango.utils.EmailUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements IHiddenFragment so callers can report visibility through setHidden.
 * onSaveInstanceState saves that flag and onCreate applies it again.
 */
public class PrivateUserDetailFragment extends NoInternetFragment implements IHiddenFragment {
    /**
     * Matched against the request code of OnMainActivityResultEvent before a picked image is
     * handed to the avatar dialog.
     */
    public static final int REQUEST_CODE_IMAGE_PICKER = 102;
    private FirebaseAuth firebaseAuth;
    private TextView txtUserName;
    private LinearLayout layoutEmail;
    private TextView txtEmail;
    private LinearLayout layoutSignUp;
    private LinearLayout layoutSignUpParent;
    private ImageView imageViewAvatar;
    private ImageView imageViewAvatarSignUp;
    private FirebaseUser currentUser;
    private AlertDialog progressDialog;
    /**
     * Message codes that newAskLogout's buttons send to its handler. ConfirmLogoutItem acts only
     * on CONFIRM, so CANCEL just closes the dialog.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    private PrivateUserDetailViewModel moreViewModel;
    private LinearLayout layoutSignOut;
    private LinearLayout layoutSignOutParent;
    private LinearLayout layoutEditProfile;
    private LinearLayout layoutCountOfBook;
    private LinearLayout layoutCountOfCollection;
    private LinearLayout layoutCountOfComment;
    private LinearLayout layoutSearchResult;
    private LinearLayout layoutNoData;
    private TextView txtCountOfBook;
    private TextView txtCountOfCollection;
    private TextView txtCountOfComment;
    private View root;
    private Activity activity;
    private LinearLayout layoutDesc;
    private TextView txtDesc;
    private LinearLayout layoutNoDesc;
    private LinearLayout layoutSetting;
    private LinearLayout layoutShare;
    /**
     * The single instance that getInstance hands out.
     */
    private static PrivateUserDetailFragment INSTANCE = null;
    /**
     * Starts true and is changed only by setHidden. onSaveInstanceState writes it so onCreate can
     * hide a recreated fragment again.
     */
    private boolean isHidden = true;
    /**
     * Set back to null by cleanCacheCover each time getInstance is called.
     */
    private String lastCacheCoverUrl = null;
    /**
     * Kept so a second avatar change can dismiss the earlier dialog, and so the image-picker
     * result handler can pass the chosen URI to the dialog now on screen.
     */
    private UpdateAvatarDialog updateAvatarDialog;
    private TextView txtPortfolioTitle;
    private LinearLayout layoutEditPortfolio;
    private RecyclerView recyclerView;
    private TextView txtPortfolioNumOfBooks;
    private LinearLayout btnNoData;
    /**
     * Static, and replaced by a new adapter on every initPortfolioDataList call. The event
     * handlers notify whichever adapter is current at that moment.
     */
    public static PortfolioBookAdapter recyclerViewAdapter;
    private ProgressBar progressSearchResult;

    /**
     * Creates the instance on the first call and reuses it afterwards. Every call, the first
     * included, also clears lastCacheCoverUrl through cleanCacheCover.
     */
    public static PrivateUserDetailFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PrivateUserDetailFragment();
        }
        INSTANCE.cleanCacheCover();
        return INSTANCE;
    }

    /**
     * This list is static and shared by every instance of the fragment. The adapter holds the same
     * reference. Results loaded on a worker thread by fetchPortfolioDataList are added to it on the
     * main thread, where the event handlers also edit it.
     */
    public static List<UserPortfolioBook> dataList = new ArrayList<>();
    private LottieAnimationView bubbleAnimation;
    /**
     * Static, so the position in the sequential animation list is shared by all instances and
     * survives view recreation. Only the end listener set in playSeqAnimation advances it.
     */
    private static AtomicInteger currentAnimationIndex = new AtomicInteger(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the saved flag is true, the recreated fragment is hidden through the parent fragment
        // manager. A missing key reads as false and leaves the fragment shown.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        moreViewModel =
                ViewModelProviders.of(this).get(PrivateUserDetailViewModel.class);
        root = inflater.inflate(R.layout.fragment_private_user_detail, container, false);
        // The activity is stored before init because the setup methods and their background
        // threads use this field for contexts, intents and runOnUiThread.
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
        // checkLogin must run first because it binds imageViewAvatar, which checkBubbleAnimation
        // inside initPortfolio gives a click listener. In the other order that call would hit a
        // null view, and the failure would only be logged.
        checkLogin(root);
        initPortfolio(root);
    }

    /**
     * Binds the portfolio views, creates the grid over dataList, then sets the visibility and
     * listeners of the edit button, the title and the empty-state prompt. It loads no books
     * itself; fetchPortfolioDataList does that, called from onResume and cleanPortfolio.
     */
    private void initPortfolio(View root) {
        txtPortfolioTitle = (TextView) root.findViewById(R.id.txtPortfolioTitle);
        layoutEditPortfolio = (LinearLayout) root.findViewById(R.id.layoutEditPortfolio);

        txtPortfolioNumOfBooks = (TextView) root.findViewById(R.id.txtPortfolioNumOfBooks);
        layoutSearchResult = (LinearLayout) root.findViewById(R.id.layoutSearchResult);
        progressSearchResult = (ProgressBar) root.findViewById(R.id.progressSearchResult);

        layoutNoData = (LinearLayout) root.findViewById(R.id.layoutNoData);
        btnNoData = (LinearLayout) root.findViewById(R.id.btnNoData);
        bubbleAnimation = (LottieAnimationView) root.findViewById(R.id.bubbleAnimation);
        initPortfolioDataList(root);
        checkEditPortfolio();
        checkPortfolioTitle();
        checkPortfolioNoData();
        checkBubbleAnimation();
    }

    private void showPortfolioResult(boolean doScrollToTop) {
        // When dataList has items, the adapter receives the current portfolio (or null) and the
        // list. The recycled view pool is then dropped so no holder from an earlier binding is
        // reused, and the whole grid is redrawn. When the list is empty, the result area is
        // hidden.
        if (!CollectionUtils.isEmpty(dataList)) {
            recyclerViewAdapter.setPortfolio(getUserPortfolio()
                    .isPresent() ? getUserPortfolio().get() : null);
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
        } else {
            layoutSearchResult.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the grid on every call. It creates a new NoCrashGridLayoutManager whose column
     * count comes from UIUtils.calcNumOfItemsFavourite, and a new adapter over the shared static
     * dataList, which also replaces the static recyclerViewAdapter.
     */
    private void initPortfolioDataList(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);
        NoCrashGridLayoutManager postSearchLayoutManager = new NoCrashGridLayoutManager(activity, numOfItems,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(postSearchLayoutManager);
        recyclerViewAdapter = new PortfolioBookAdapter(activity, getUserPortfolio().isPresent() ? getUserPortfolio().get() : null, dataList, false);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * Shows the edit-portfolio button only when a user is signed in and a portfolio exists. The
     * popup listener is set in every case.
     */
    private void checkEditPortfolio() {
        try {
            if (!UserService.getInstance().isSignedIn()) {
                layoutEditPortfolio.setVisibility(View.GONE);
            } else {
                Optional<UserPortfolio> userPortfolio = getUserPortfolio();
                if(userPortfolio.isPresent()) {
                    layoutEditPortfolio.setVisibility(View.VISIBLE);
                } else {
                    layoutEditPortfolio.setVisibility(View.GONE);
                }
            }
            layoutEditPortfolio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlphaAnimationUtils.start(v);
                        // The portfolio is read again when the button is clicked, not when the
                        // listener was set. If there is none at that point, the click does
                        // nothing.
                        Optional<UserPortfolio> userPortfolioOptional = getUserPortfolio();
                        if (!userPortfolioOptional.isPresent()) {
                            return;
                        }
                        // The dialogs and the reorder screen receive the object returned by
                        // JsonUtils.cloneObject, not the instance that getUserPortfolio returned.
                        UserPortfolio userPortfolio = JsonUtils.cloneObject(userPortfolioOptional.get(), new TypeToken<UserPortfolio>() {
                        });
                        Integer maxWeight = 0;
                        if (dataList != null && org.apache.commons.collections4.CollectionUtils.isNotEmpty(dataList)) {
                            // maxWeight is the largest book weight in dataList, with null weights
                            // counted as 0, and it stays 0 for an empty list. For weights 2, null
                            // and 5, the mapped values are 2, 0 and 5, so the result is 5. The add
                            // dialog receives this value.
                            maxWeight = dataList.stream().map(item -> item.getWeight() == null ? 0 : item.getWeight().intValue()).max((item1, item2) -> item1.compareTo(item2)).get();
                        }
                        PopupMenu popup = new PopupMenu(activity, txtPortfolioTitle);
                        popup.getMenuInflater()
                                .inflate(R.menu.portfolio_options_menu, popup.getMenu());
                        // The menu listener is an inner class, so it needs an effectively final
                        // copy of maxWeight.
                        Integer finalMaxWeight = maxWeight;
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    switch (item.getItemId()) {
                                        case R.id.btnAddBook:
                                            // The size limit is checked against the loaded
                                            // dataList. At or above Const.MAX_USER_PORTFOLIO_SIZE,
                                            // a warning toast is posted and no dialog opens, but
                                            // the click still counts as handled.
                                            if (dataList.size() >= Const.MAX_USER_PORTFOLIO_SIZE) {
                                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_portfolio_exceed_size", CuteToast.WARN));
                                                return true;
                                            }
                                            AddPortfolioBookDialog addPortfolioBookDialog = new AddPortfolioBookDialog(activity, userPortfolio, finalMaxWeight);
                                            addPortfolioBookDialog.setCancelable(false);
                                            addPortfolioBookDialog.show(getChildFragmentManager(), "addPortfolioBookDialog");
                                            break;
                                        case R.id.btnSort:
                                            if (userPortfolioOptional.isPresent()) {
                                                // The portfolio reaches
                                                // PortfolioBookReorderableActivity as JSON under the
                                                // extra key portfolio.
                                                String json = JsonUtils.objectToJson(userPortfolio);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("portfolio", json);
                                                Intent intent = new Intent(activity, PortfolioBookReorderableActivity.class);
                                                intent.putExtras(bundle);
                                                activity.startActivity(intent);
                                            }
                                            break;
                                        case R.id.btnChangeName:
                                            // The rename dialog is seeded with the title currently
                                            // shown. That title may be the string-resource
                                            // fallback set by checkPortfolioTitle rather than a
                                            // stored name.
                                            UpdatePortfolioNameDialog updatePortfolioNameDialog = new UpdatePortfolioNameDialog(activity, userPortfolio, txtPortfolioTitle.getText().toString());
                                            updatePortfolioNameDialog.setCancelable(false);
                                            updatePortfolioNameDialog.show(getChildFragmentManager(), "updatePortfolioNameDialog");
                                            break;
                                        default:
                                    }
                                } catch (Exception ex) {
                                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                }
                                return true;
                            }
                        });
                        popup.setGravity(Gravity.CENTER);
                        popup.show();
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Works out the title on a worker thread and posts only the setText to the main looper,
     * because views may only be changed on the main thread. A blank or missing portfolio name,
     * which includes the signed-out case, falls back to the title_user_detail_portfolio string.
     */
    private void checkPortfolioTitle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String title = "";
                    Optional<UserPortfolio> userPortfolio = getUserPortfolio();
                    if (userPortfolio.isPresent()) {
                        title = userPortfolio.get().getName();
                    }
                    if (StringUtils.isBlank(title)) {
                        title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_detail_portfolio");
                    }
                    String finalTitle = title;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            txtPortfolioTitle.setText(finalTitle);
                        } catch (Exception ex) {
                            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

    /**
     * The no-data prompt appears only for a signed-in user who has no current portfolio.
     * Signed-out users see neither the prompt nor the edit button.
     */
    private void checkPortfolioNoData() {
        if (!UserService.getInstance().isSignedIn()) {
            layoutNoData.setVisibility(View.GONE);
        } else {
            Optional<UserPortfolio> userPortfolio = getUserPortfolio();
            if (userPortfolio.isPresent()) {
                layoutNoData.setVisibility(View.GONE);
            } else {
                layoutNoData.setVisibility(View.VISIBLE);
            }
        }
        btnNoData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    if (!UserService.getInstance().isSignedIn()) {
                        return;
                    }
                    User user = UserService.getInstance().getCurrentUser();
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_waiting", CuteToast.INFO));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On a worker thread, this creates the default portfolio, stores
                                // it as current and saves the cache key, in that order.
                                // cleanPortfolio then runs on the main thread and rebuilds the
                                // section, so the prompt hides and the new portfolio loads. A
                                // failure in any step is only logged, and the success toast is
                                // then not shown.
                                Optional<UserPortfolio> userPortfolio = PortfolioService.getInstance().addDefaultPortfolio(activity, user);
                                PortfolioService.getInstance().setCurrentUserPortfolio(userPortfolio);
                                PortfolioService.getInstance().saveCacheKey();
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    try {
                                        cleanPortfolio();
                                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_portfolio_book_create_success", CuteToast.SUCCESS));
                                    } catch (Exception ex) {
                                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                });
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Every portfolio check in this class goes through this method. When no one is signed in, it
     * returns empty without asking PortfolioService, so anything that service still holds is
     * ignored.
     */
    private Optional<UserPortfolio> getUserPortfolio() {
        if (!UserService.getInstance().isSignedIn()) {
            return Optional.empty();
        }
        return PortfolioService.getInstance().getCurrentUserPortfolio();
    }

    /**
     * A tap on the avatar plays one randomly chosen bubble animation.
     */
    private void checkBubbleAnimation() {
        try {
            imageViewAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    randomBubbleAnimation();
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    private void randomBubbleAnimation() {
        try {
            // BubbleAnimationUtils.random supplies an animation resource id for
            // LottieAnimationView.setAnimation. Any failure is logged, and the view keeps whatever
            // it showed before.
            int animation = BubbleAnimationUtils.random();
            bubbleAnimation.setAnimation(animation);
            bubbleAnimation.playAnimation();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * This plays BubbleAnimationUtils.animationList in order, starting at currentAnimationIndex.
     * Each end advances the index, and the next entry plays until the index reaches the list
     * length. Each call replaces any earlier end listener on bubbleAnimation.
     */
    private void playSeqAnimation() {
        try {
            playAnimationAtIndex(currentAnimationIndex.get());
            bubbleAnimation.removeAllAnimatorListeners();
            bubbleAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The index is advanced first and then checked. With a list of three and the
                    // index at 0, the first two ends move it to 1 and 2 and play those entries.
                    // The third end moves it to 3, and the length check stops the sequence.
                    currentAnimationIndex.incrementAndGet();
                    if (currentAnimationIndex.get() < BubbleAnimationUtils.animationList.length) {
                        playAnimationAtIndex(currentAnimationIndex.get());
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * An index outside animationList throws inside the try, and the error is only logged.
     */
    private void playAnimationAtIndex(int index) {
        try {
            int animation = BubbleAnimationUtils.animationList[index];
            bubbleAnimation.setAnimation(animation);
            bubbleAnimation.playAnimation();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and
     * fetchPortfolioDataList treats that as offline. Any non-null result counts as connected; its
     * state is not checked.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Loads books only when dataList is empty, so a caller that wants a reload must clear the list
     * first, as cleanPortfolio and the order-change handler do. The progress bar is shown on the
     * calling thread before the worker starts.
     */
    private void fetchPortfolioDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    NetworkInfo networkInfo = getNetwork(activity);
                    boolean connected = networkInfo != null;
                    if (connected) {
                        // For a signed-in user, the portfolio's books are sorted by ascending
                        // weight: weights 3, 1, 2 become 1, 2, 3. For a signed-out user nothing is
                        // added, and only the final UI step runs.
                        if (UserService.getInstance().isSignedIn()) {
                            Optional<UserPortfolio> userPortfolio = getUserPortfolio();
                            List<UserPortfolioBook> searchResultTmp = new ArrayList<>();
                            if (userPortfolio.isPresent()) {
                                searchResultTmp = new ArrayList<>(userPortfolio.get().getPortfolioBooks().values());
                            }
                            searchResultTmp.sort((item1, item2) -> item1.getWeight().compareTo(item2.getWeight()));
                            List<UserPortfolioBook> finalSearchResultTmp = searchResultTmp;
                            // The list is filled on the UI thread, and addDataItem skips books
                            // already present. updatePortfolioNumOfBooks also posts to the main
                            // looper, after this runnable, so it counts the filled list.
                            activity.runOnUiThread(() -> addDataItem(finalSearchResultTmp, false));
                            updatePortfolioNumOfBooks();
                        }
                        // This runnable is queued after the fill, so the redraw and
                        // showPortfolioResult see the loaded books.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerViewAdapter.notifyDataSetChanged();
                                showPortfolioResult(true);
                                hideProgressBar(progressSearchResult);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                } finally {
                    // The finally block also hides the bar when the device was offline or when an
                    // exception was logged.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Posts to the main looper, so any thread may call it. The count is the size of dataList when
     * a portfolio exists, otherwise 0. The localized pattern is wrapped in parentheses and then
     * formatted, so a pattern such as %d books with 4 items shows (4 books).
     */
    private void updatePortfolioNumOfBooks() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    int numOfBooks = 0;
                    if (getUserPortfolio().isPresent()) {
                        numOfBooks = PrivateUserDetailFragment.dataList.size();
                    }
                    String pattern = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_portfolio_num_of_books_pattern");
                    String text = "(" + pattern + ")";
                    text = String.format(text, numOfBooks);
                    txtPortfolioNumOfBooks.setText(text);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Hides the bar through runOnUiThread so worker threads can call it. If that call throws, for
     * example because activity is null, the exception is swallowed without a log entry.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Books already in the list, judged by UserPortfolioBook's equals through contains, are
     * skipped. newFirst inserts at the head instead of appending.
     */
    private void addDataItem(UserPortfolioBook item, boolean newFirst) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) return;
        if (newFirst) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Items are added one at a time, so with newFirst set to true the batch ends up reversed: a,
     * b, c end up at the front as c, b, a.
     */
    private void addDataItem(List<UserPortfolioBook> results, boolean newFirst) {
        for (UserPortfolioBook item : results) {
            addDataItem(item, newFirst);
        }
    }

    /**
     * Binds the header views and keeps the FirebaseAuth instance and its current user. It then
     * wires every header button and count, and ends with showLoginResult, which fills in the name,
     * email and avatar for the current sign-in state.
     */
    private void checkLogin(View root) {
        imageViewAvatarSignUp = (ImageView) root.findViewById(R.id.imageViewAvatarSignUp);
        imageViewAvatar = (ImageView) root.findViewById(R.id.imageViewAvatar);
        txtUserName = (TextView) root.findViewById(R.id.txtUserName);
        layoutEmail = (LinearLayout) root.findViewById(R.id.layoutEmail);
        txtEmail = (TextView) root.findViewById(R.id.txtEmail);
        layoutSignUp = (LinearLayout) root.findViewById(R.id.layoutSignUp);
        layoutSignUpParent = (LinearLayout) root.findViewById(R.id.layoutSignUpParent);
        layoutSignOut = (LinearLayout) root.findViewById(R.id.layoutSignOut);
        layoutSignOutParent = (LinearLayout) root.findViewById(R.id.layoutSignOutParent);
        layoutEditProfile = (LinearLayout) root.findViewById(R.id.layoutEditProfile);
        layoutSetting = (LinearLayout) root.findViewById(R.id.layoutSetting);
        layoutShare = (LinearLayout) root.findViewById(R.id.layoutShare);
        layoutCountOfBook = (LinearLayout) root.findViewById(R.id.layoutCountOfBook);
        txtCountOfBook = (TextView) root.findViewById(R.id.txtCountOfBook);
        layoutCountOfCollection = (LinearLayout) root.findViewById(R.id.layoutCountOfCollection);
        txtCountOfCollection = root.findViewById(R.id.txtCountOfCollection);
        layoutCountOfComment = (LinearLayout) root.findViewById(R.id.layoutCountOfComment);
        txtCountOfComment = root.findViewById(R.id.txtCountOfComment);
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        layoutSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                doSignIn();
            }
        });
        checkEditProfile();
        checkOpenSetting();
        checkShare();
        checkCountOfBook();
        checkCountOfCollection();
        checkCountOfComment();
        checkEmail();
        checkDesc();
        checkLogout();
        showLoginResult();
    }

    /**
     * Wires the edit-profile popup. showLoginResult calls this again, which simply replaces the
     * listener.
     */
    private void checkEditProfile() {
        try {
            layoutEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlphaAnimationUtils.start(v);
                        PopupMenu popup = new PopupMenu(activity, layoutEditProfile);
                        popup.getMenuInflater()
                                .inflate(R.menu.profile_options_menu, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    switch (item.getItemId()) {
                                        case R.id.btnUpdateDesc:
                                            // Each dialog is seeded with the value currently
                                            // shown, read back from its text view, and is made
                                            // non-cancelable.
                                            UpdateShortDescDialog updateShortDescDialog = new UpdateShortDescDialog(activity, txtDesc.getText().toString());
                                            updateShortDescDialog.setCancelable(false);
                                            updateShortDescDialog.show(getChildFragmentManager(), "updateShortDescDialog");
                                            break;
                                        case R.id.btnChangeName:
                                            UpdateDisplaynameDialog updateDisplaynameDialog = new UpdateDisplaynameDialog(activity, txtUserName.getText().toString());
                                            updateDisplaynameDialog.setCancelable(false);
                                            updateDisplaynameDialog.show(getChildFragmentManager(), "updateDisplaynameDialog");
                                            break;
                                        case R.id.btnChangeAvatar:
                                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                                            String avatarUrl = null;
                                            if (firebaseUser != null && firebaseUser.getPhotoUrl() != null) {
                                                avatarUrl = firebaseUser.getPhotoUrl().toString();
                                            }
                                            // Any earlier avatar dialog that is still attached is
                                            // dismissed before a new one replaces
                                            // updateAvatarDialog, so the image-picker handler
                                            // reaches the dialog on screen. The current photo URL,
                                            // or null if there is none, seeds the new dialog.
                                            if (updateAvatarDialog != null && updateAvatarDialog.isAdded()) {
                                                updateAvatarDialog.dismiss();
                                            }
                                            updateAvatarDialog = new UpdateAvatarDialog(activity, avatarUrl);
                                            updateAvatarDialog.setCancelable(false);
                                            updateAvatarDialog.show(getChildFragmentManager(), "updateAvatarDialog");
                                            break;
                                    }
                                } catch (Exception ex) {
                                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                }
                                return true;
                            }
                        });
                        popup.setGravity(Gravity.END);
                        popup.show();
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Opens SettingActivity with an empty extras bundle.
     */
    private void checkOpenSetting() {
        try {
            layoutSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlphaAnimationUtils.start(v);
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(activity, SettingActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The share row shows only for signed-in users. Its listener is set either way.
     */
    private void checkShare() {
        if (UserService.getInstance().isSignedIn()) {
            layoutShare.setVisibility(View.VISIBLE);
        } else {
            layoutShare.setVisibility(View.GONE);
        }
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The link is the base URI string resource, then the users path segment, then
                    // the uid. For a base B and the uid u1, this gives B/users/u1.
                    Uri baseUrl = Uri.parse(new LangUtils(
                            MainActivity.mainActivityInstance)
                            .getStringResourceByName("cloudflare_links_uri") + "/" + PathEnum.users.name() + "/" + currentUser.getUid());
                    String appName = new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("app_name");
                    // The subject is the display name. The plain-text extra joins the subject, the
                    // invite text and the link with blank lines, and the HTML extra carries its
                    // own formatted version that includes the link. Both invite strings take the
                    // display name and then the app name as format arguments.
                    String shareSubject = currentUser.getDisplayName();
                    String shareBodyText = new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_user_detail_invite");

                    shareBodyText = String.format(shareBodyText, currentUser.getDisplayName(), appName);
                    String shareBodyHtml = new LangUtils(MainActivity.mainActivityInstance)
                            .getStringResourceByName("title_user_detail_invite_html");
                    shareBodyHtml = String.format(shareBodyHtml, currentUser.getDisplayName(), appName, baseUrl.toString());
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.setType("text/html");
                    i.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                    i.putExtra(Intent.EXTRA_TEXT, shareSubject + "\n\n" + shareBodyText + "\n\n" + baseUrl);
                    i.putExtra(Intent.EXTRA_HTML_TEXT, shareBodyHtml);
                    // If no app can handle the share, a specific warning toast is shown. Any other
                    // failure, such as currentUser being null, posts the error toast from the
                    // outer catch.
                    try {
                        startActivity(Intent.createChooser(i, "Share"));
                    } catch (ActivityNotFoundException ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                    }
                } catch (Exception ex) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Counts the user's favourite books on a worker thread, caching the result in StateRepository
     * for one day. With no user, the label is set to 0. If the key exists within Const.ONE_DAY,
     * its stored string is parsed, so a stored 42 gives 42. Otherwise the remote count is fetched
     * and saved under the key before it is shown. NumberUtils.formatViewCount produces the
     * displayed text.
     */
    private void checkCountOfBook() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    txtCountOfBook.setText("0");
                                } catch (Exception ex) {
                                }
                            });
                            return;
                        }
                        // The key comes from BookCacheKey with only the user id filled in, so each
                        // user has a separate cache entry.
                        String key = BookCacheKey.getInstance().buildCountFavouriteBookKey(null, user.getId(), null, null, null);
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        Long value = 0L;
                        if (stateRepository.isExistsWithExpiration(key, Const.ONE_DAY)) {
                            value = Long.parseLong(stateRepository.getValueById(key));
                        } else {
                            value = NewsSearchFactory
                                    .pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .countFavouriteBook(user.getId(), null, null, null, null);
                            stateRepository.save(new RealmState(key, value.toString()));
                        }
                        Long finalValue = value;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                txtCountOfBook.setText(NumberUtils.formatViewCount(finalValue));
                            } catch (Exception ex) {
                            }
                        });
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Uses the same one-day cache pattern as checkCountOfBook for the collection count. Clicking
     * the row opens UserDetailCollectionActivity with userId and userName extras, and does nothing
     * when there is no current user.
     */
    private void checkCountOfCollection() {
        try {
            layoutCountOfCollection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", user.getId());
                        bundle.putString("userName", user.getName());
                        Intent intent = new Intent(activity, UserDetailCollectionActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    txtCountOfCollection.setText("0");
                                } catch (Exception ex) {
                                }
                            });
                            return;
                        }
                        // A per-user key. It does not start with any prefix that clearCacheData
                        // deletes, so profile edits leave this cached count in place.
                        String key = "LAST_DATA_USER_COLLECTION_COUNT_PRIVATE_" + user.getId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        Long value = 0L;
                        if (stateRepository.isExistsWithExpiration(key, Const.ONE_DAY)) {
                            value = Long.parseLong(stateRepository.getValueById(key));
                        } else {
                            value = NewsSearchFactory
                                    .pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .countOfUserCollection(user.getId(), null);
                            stateRepository.save(new RealmState(key, value.toString()));
                        }
                        Long finalValue = value;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                txtCountOfCollection.setText(NumberUtils.formatViewCount(finalValue));
                            } catch (Exception ex) {
                            }
                        });
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Uses the same click and one-day cache pattern as checkCountOfCollection, for comments, and
     * opens UserDetailCommentActivity.
     */
    private void checkCountOfComment() {
        try {
            layoutCountOfComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    try {
                        User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", user.getId());
                        bundle.putString("userName", user.getName());
                        Intent intent = new Intent(activity, UserDetailCommentActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        User user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    txtCountOfComment.setText("0");
                                } catch (Exception ex) {
                                }
                            });
                            return;
                        }
                        // A per-user key for the comment count. It is likewise untouched by
                        // clearCacheData.
                        String key = "LAST_DATA_USER_COMMENT_COUNT_PRIVATE_" + user.getId();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        Long value = 0L;
                        if (stateRepository.isExistsWithExpiration(key, Const.ONE_DAY)) {
                            value = Long.parseLong(stateRepository.getValueById(key));
                        } else {
                            value = NewsSearchFactory
                                    .pickService(NewsProvider.TAMARIND_FIREBASE)
                                    .countOfUserComment(user.getId(), null);
                            stateRepository.save(new RealmState(key, value.toString()));
                        }
                        Long finalValue = value;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                txtCountOfComment.setText(NumberUtils.formatViewCount(finalValue));
                            } catch (Exception ex) {
                            }
                        });
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Tapping the email copies currentUser's address to the clipboard as plain text labelled
     * email. It then posts a toast made of two localized strings joined by a space.
     */
    private void checkEmail() {
        try {
            txtEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("email", currentUser.getEmail());
                        clipboard.setPrimaryClip(clip);

                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_email") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Looks up its views on every call, then sets a provisional state: a signed-in user sees the
     * description area, and a signed-out user sees neither the description nor the prompt. A
     * worker thread then loads the profile through getRemoteProfileWithCache.
     */
    private void checkDesc() {
        try {
            layoutDesc = root.findViewById(R.id.layoutDesc);
            txtDesc = root.findViewById(R.id.txtDesc);
            layoutNoDesc = root.findViewById(R.id.layoutNoDesc);
            if (UserService.getInstance().isSignedIn()) {
                layoutDesc.setVisibility(View.VISIBLE);
                layoutNoDesc.setVisibility(View.GONE);
            } else {
                layoutDesc.setVisibility(View.GONE);
                layoutNoDesc.setVisibility(View.GONE);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!UserService.getInstance().isSignedIn()) return;
                        User user = UserService.getInstance().getCurrentUser();
                        UserProfile profile = UserService.getInstance()
                                .getRemoteProfileWithCache(user.getId()).get();

                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                // A blank short description swaps the text area for the
                                // add-description prompt. A null description is shown as empty
                                // text.
                                if (StringUtils.isBlank(profile.getShortDesc())) {
                                    layoutDesc.setVisibility(View.GONE);
                                    layoutNoDesc.setVisibility(View.VISIBLE);
                                } else {
                                    layoutDesc.setVisibility(View.VISIBLE);
                                    layoutNoDesc.setVisibility(View.GONE);
                                }
                                txtDesc.setText(profile.getShortDesc() == null ? "" : profile.getShortDesc());
                            } catch (Exception ex) {
                                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        });
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();

            // Tapping the prompt opens the same short-description dialog that the profile menu
            // uses, seeded with the current text.
            layoutNoDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        UpdateShortDescDialog updateShortDescDialog = new UpdateShortDescDialog(activity, txtDesc.getText().toString());
                        updateShortDescDialog.setCancelable(false);
                        updateShortDescDialog.show(getChildFragmentManager(), "updateShortDescDialog");
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The sign-out row shows only when a user is signed in. The click checks again before asking,
     * because the sign-in state can change after the listener is set.
     */
    private void checkLogout() {
        try {
            if (UserService.getInstance().isSignedIn()) {
                layoutSignOut.setVisibility(View.VISIBLE);
            } else {
                layoutSignOut.setVisibility(View.GONE);
            }
            layoutSignOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    if (!UserService.getInstance().isSignedIn()) return;
                    // ConfirmLogoutItem is created here on the main thread, so it binds to the
                    // main looper and its handleMessage runs there.
                    Handler handler = new ConfirmLogoutItem();
                    newAskLogout(handler).show();
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds the confirmation dialog but does not show it; the caller does that. Each button sends
     * its code to the handler and then dismisses the dialog.
     */
    private AlertDialog newAskLogout(final Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_logout");
        String confirm = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_yes");
        String cancel = new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_ask_for_delete_no");

        AlertDialog dialog = new MyAlertDialog(activity);
        dialog.setMessage(title);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }
                });
        return dialog;
    }

    /**
     * Only CONFIRM leads to doSignOut; any other message is ignored.
     */
    private class ConfirmLogoutItem extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                doSignOut();
            }
        }
    }

    /**
     * Opens LoginActivity with an empty bundle. If starting it throws, a sign-in error toast is
     * posted.
     */
    private void doSignIn() {
        try {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * The uid is read before signOut because currentUser is set to null right after. A null
     * currentUser throws on that first line and goes straight to the catch. showLoginResult then
     * switches the header to the signed-out view.
     */
    private void doSignOut() {
        try {
            String uid = currentUser.getUid();
            progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
            progressDialog.show();
            firebaseAuth.signOut();
            currentUser = null;
            showLoginResult();

            // Carries the uid read before sign-out. This class's handler for this event reruns the
            // counts and rebuilds the portfolio section.
            EventBusUtils.post(new OnLogoutSuccessEvent(uid));
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        } finally {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the current user again from FirebaseAuth instead of relying on the field. The name is
     * the display name or, when that is blank, whatever EmailUtils.getSubject returns for the
     * email. A signed-in user gets the sign-out section, and a signed-out user gets the sign-up
     * section and the launcher icon as avatar.
     */
    private void showLoginResult() {
        currentUser = firebaseAuth.getCurrentUser();
        if (currentUser != null) {
            String name = "";
            if (StringUtils.isBlank(currentUser.getDisplayName())) {
                name = EmailUtils.getSubject(currentUser.getEmail());
            } else {
                name = currentUser.getDisplayName();
            }
            String email = currentUser.getEmail();
            Uri avatarUrl = currentUser.getPhotoUrl();

            if (avatarUrl != null) {
                try {
                    // The photo is loaded circle-cropped, with the default image shown on error or
                    // on a null model. Glide is given the application context, so the request
                    // follows the application's lifetime rather than this fragment's.
                    Glide
                            .with(activity.getApplicationContext())
                            .load(avatarUrl)
                            .transform(new CircleCrop())
                            .apply(GlideConst.avatarRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imageViewAvatar);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            } else {
                try {
                    // Without a photo, the avatar is a round letter from the first character of
                    // the name. An empty name makes charAt throw; the error is logged and the
                    // previous image stays.
                    String letter = String.valueOf(name.charAt(0));
                    // ColorGenerator picks the colour from the uid, so the same uid always gets
                    // the same colour.
                    int color = ColorGenerator.MATERIAL.getColor(currentUser.getUid());
                    TextDrawable drawable = TextDrawable.builder()
                            .buildRound(letter, color);
                    imageViewAvatar.setImageDrawable(drawable);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
            txtUserName.setText(name);
            checkEditProfile();
            // The email row is hidden when the address is blank.
            if (StringUtils.isNotBlank(email)) {
                layoutEmail.setVisibility(View.VISIBLE);
                txtEmail.setText(email);
            } else {
                layoutEmail.setVisibility(View.GONE);
            }
            layoutSignUpParent.setVisibility(View.GONE);
            layoutSignOutParent.setVisibility(View.VISIBLE);
        } else {
            imageViewAvatar.setImageResource(R.drawable.ic_launcher_xxxhdpi);
            layoutSignUpParent.setVisibility(View.VISIBLE);
            layoutSignOutParent.setVisibility(View.GONE);
        }
    }

    /**
     * After login, this reruns the three counts, the sign-out and share visibility, and the
     * header. It does not rebuild the portfolio section.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoginSuccessEvent event) {
        checkCountOfBook();
        checkCountOfComment();
        checkCountOfCollection();
        checkLogout();
        checkShare();
        showLoginResult();
    }

    /**
     * After a display-name change, the steps run in this order: redraw the header, push the new
     * name through UserProfileService, drop this user's cached profile data, clear the community
     * and comment caches, then post a realtime sync event. A failure in any step skips the later
     * ones and is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangedDisplayNameEvent event) {
        try {
            showLoginResult();
            UserProfileService.getInstance().updateUserName();
            UserCacheService.getInstance().cleanAfterChangeProfile(event.getUserId());
            clearCacheData();
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Runs the same sequence as the display-name handler, with updateUserPhoto in place of
     * updateUserName.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangedAvatarEvent event) {
        try {
            showLoginResult();
            UserProfileService.getInstance().updateUserPhoto();
            UserCacheService.getInstance().cleanAfterChangeProfile(event.getUserId());
            clearCacheData();
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The user's cache is cleared first, then checkDesc reloads and redraws the description.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangedShortDescEvent event) {
        try {
            UserCacheService.getInstance().cleanAfterChangeProfile(event.getUserId());
            checkDesc();
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * The new name is written straight to the title. The portfolio list is not reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangedPortfolioNameEvent event) {
        try {
            txtPortfolioTitle.setText(event.getName());
            UserCacheService.getInstance().cleanAfterChangeProfile(event.getUserId());
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Posts the two community clean events, then deletes every StateRepository entry whose key
     * starts with one of four prefixes. The last two prefixes end with the string form of
     * RelatedTypeEnum.USER_COLLECTION.
     */
    private void clearCacheData() {
        try {
            EventBusUtils.post(new OnCleanAllCommunityEvent());
            EventBusUtils.post(new OnCleanMyselfCommunityEvent());
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
            stateRepository.deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_RECENT_" + RelatedTypeEnum.USER_COLLECTION);
            stateRepository.deleteBeginsWith("LAST_DATA_RELATED_TOP_" + RelatedTypeEnum.USER_COLLECTION);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Forces a fresh login: it shows a warning, signs out, then opens the login screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReLoginEvent event) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require_again", CuteToast.WARN));
            doSignOut();
            doSignIn();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * After logout, this reruns the counts, which show 0 when UserService has no current user. It
     * updates the sign-out and share rows, and cleanPortfolio empties and rebuilds the portfolio
     * section.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        checkCountOfBook();
        checkCountOfComment();
        checkCountOfCollection();
        checkLogout();
        checkShare();
        cleanPortfolio();
    }

    /**
     * Resets and reloads the portfolio section in an order that matters. dataList is cleared first
     * because fetchPortfolioDataList returns early on a non-empty list, and initPortfolioDataList
     * builds a fresh adapter before the fetch. The fetch runs asynchronously, so the
     * showPortfolioResult call right after it sees the empty list and hides the results until the
     * fetch's own UI step shows them.
     */
    private void cleanPortfolio() {
        try {
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            checkDesc();
            checkEditPortfolio();
            checkPortfolioTitle();
            checkPortfolioNoData();
            initPortfolioDataList(root);
            fetchPortfolioDataList();
            showPortfolioResult(false);
            updatePortfolioNumOfBooks();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reruns almost every check each time the page resumes, so the counts, description, portfolio
     * and header reflect changes made elsewhere. The grid is rebuilt each time, but books are
     * loaded only when dataList is empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            checkCountOfBook();
            checkCountOfComment();
            checkCountOfCollection();
            checkEmail();
            checkDesc();
            checkEditPortfolio();
            checkPortfolioTitle();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // This check runs one second later on the main looper instead of in this pass, so
                // it reads the portfolio state as it stands at that point.
                checkPortfolioNoData();
            }, 1000);
            initPortfolioDataList(root);
            fetchPortfolioDataList();
            showPortfolioResult(false);
            updatePortfolioNumOfBooks();
            checkLogout();
            checkShare();
            showLoginResult();

            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Records the flag that onSaveInstanceState saves.
     */
    @Override
    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }

    private void cleanCacheCover() {
        lastCacheCoverUrl = null;
    }

    /**
     * Replaces every entry in dataList whose id equals the updated book's id. Indexes are gathered
     * first into a LinkedHashMap in ascending order and then written with set, so positions stay
     * the same: a match at index 2 becomes the new book at index 2. The grid and the count refresh
     * only when something matched, but the sync event is posted either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdatePortfolioBookEvent event) {
        try {
            Map<Integer, UserPortfolioBook> dataChangeMap = new LinkedHashMap<>();
            for (int index = 0; index < dataList.size(); index++) {
                UserPortfolioBook book = dataList.get(index);
                if (book.getId().equals(event.getPortfolioBook().getId())) {
                    dataChangeMap.put(index, event.getPortfolioBook());
                }
            }
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dataChangeMap.keySet())) {
                for (Integer index : dataChangeMap.keySet()) {
                    dataList.set(index, dataChangeMap.get(index));
                }
                recyclerViewAdapter.notifyDataSetChanged();
                showPortfolioResult(true);
                updatePortfolioNumOfBooks();
            }
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Matches are collected first and removed afterwards, so the index loop does not skip entries
     * as the list shrinks. remove(Object) drops the first element equal to each collected book.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeletePortfolioBookEvent event) {
        try {
            List<UserPortfolioBook> dataDeleteList = new LinkedList<>();
            for (int index = 0; index < dataList.size(); index++) {
                UserPortfolioBook book = dataList.get(index);
                if (book.getId().equals(event.getPortfolioBook().getId())) {
                    dataDeleteList.add(book);
                }
            }
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dataDeleteList)) {
                for (UserPortfolioBook book : dataDeleteList) {
                    dataList.remove(book);
                }
                recyclerViewAdapter.notifyDataSetChanged();
                showPortfolioResult(true);
                updatePortfolioNumOfBooks();
            }
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unlike addDataItem, this does not check for duplicates. The new book is appended and the
     * list is sorted again by ascending weight, so a book of weight 2 lands between weights 1 and
     * 3. A null weight makes the comparator throw, and the error is logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnAddPortfolioBookEvent event) {
        try {
            dataList.add(event.getPortfolioBook());
            dataList.sort((item1, item2) -> item1.getWeight().compareTo(item2.getWeight()));
            recyclerViewAdapter.notifyDataSetChanged();
            showPortfolioResult(true);
            updatePortfolioNumOfBooks();
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Clearing dataList before the fetch is what lets fetchPortfolioDataList reload, so the books
     * come back sorted by their current weights.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdatePortfolioOrderEvent event) {
        try {
            dataList.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            fetchPortfolioDataList();
            showPortfolioResult(false);
            EventBusUtils.post(new OnSyncMyUserdetailStatusRealtimeEvent());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Waits five seconds on the main looper, then rebuilds the portfolio section with
     * cleanPortfolio.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateMyUserdetailStatusEvent event) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    cleanPortfolio();
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }, 5000);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnReloadPortfolioEvent event) {
        cleanPortfolio();
    }

    /**
     * Starts, or resumes, the sequential bubble animation from the shared index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnRunSeqBubbleAnimationEvent event) {
        playSeqAnimation();
    }

    /**
     * Acts only on REQUEST_CODE_IMAGE_PICKER. RESULT_OK passes the picked URI to the dialog held
     * in updateAvatarDialog. If that field is still null, or the result carries no data, the call
     * throws, and the catch logs the error and shows an error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent event) {
        try {
            if (event.getRequestCode() == REQUEST_CODE_IMAGE_PICKER) {
                if (event.getResultCode() == Activity.RESULT_OK) {
                    Uri uri = event.getData().getData();
                    updateAvatarDialog.setSelectAvatarUri(uri);
                } else if (event.getResultCode() == 64) {
                    // image picker reported an error
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
        }
    }

}
