/*
 * Shows a read-only public profile of a user passed in as JSON: avatar, name, short description,
 * collection and comment counts, and that user's portfolio of books in a grid. onCreate decodes
 * the user if present and wires the header and portfolio views. Each remote or cached value is
 * then fetched on its own worker thread and posted back to the main looper to update a view.
 * Portfolio books are loaded on resume into dataList, which the grid adapter reads, and are
 * fetched only while that list is empty. userPortfolioOptional is shared state, rewritten by
 * worker threads and read on the main thread to show the book count.
 */
package com.nortazo.mango.ui.userdetailpublic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.PortfolioService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.userdetail.UserDetailCollectionActivity;
import com.nortazo.mango.ui.userdetail.UserDetailCommentActivity;
import com.nortazo.mango.ui.userdetail.listview.PortfolioBookAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.NumberUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class PublicUserDetailActivity extends NoInternetBarActivity {
    private Activity activity;

    private View root;

    private PublicUserDetailViewModel viewModel;

    private User user;

    private ImageView imageViewAvatar;
    private TextView txtUserName;
    private LinearLayout layoutSignOut;
    private LinearLayout layoutSignOutParent;
    private LinearLayout layoutCountOfCollection;
    private TextView txtCountOfCollection;
    private LinearLayout layoutCountOfComment;
    private TextView txtCountOfComment;

    /**
     * Backing list for the grid; the same list object is handed to the adapter, and books are
     * appended to it only inside runOnUiThread, so adapter refreshes see every added book.
     */
    private List<UserPortfolioBook> dataList = new ArrayList<>();

    private PortfolioBookAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressSearchResult;

    private TextView txtPortfolioTitle;
    private TextView txtPortfolioNumOfBooks;
    private LinearLayout layoutSearchResult;

    private AlertDialog progressDialog;

    private LinearLayout layoutNoData;

    public String lastCacheCoverUrl = null;

    private Gson gson = new Gson();

    private FloatingActionButton btnClose;
    private FloatingActionButton btnShare;

    private LinearLayout layoutDesc;
    private TextView txtDesc;

    /**
     * Last portfolio lookup result, starting empty; getUserPortfolio overwrites it from worker
     * threads, and updatePortfolioNumOfBooks reads it on the main thread.
     */
    private Optional<UserPortfolio> userPortfolioOptional = Optional.empty();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); //hide the title bar of the applications


        setContentView(R.layout.activity_public_user_detail);
        this.activity = this;

        Bundle extras = getIntent().getExtras();
        // The user arrives as a JSON string under "user". Without that key user stays null,
        // showLoginResult shows the launcher image with the header hidden, and the count and
        // description threads fail on user.getId() and only log.
        if (extras.containsKey("user")) {
            String userGson = extras.containsKey("user") ? (String) extras.get("user") : null;
            user = JsonUtils.jsonToObject(userGson, new TypeToken<User>() {});
        }

        // init must run after setContentView, since every view lookup goes through findViewById on
        // this layout.
        init(activity);
    }

    private void init(Activity activity) {
        // Header views are bound and their loads started before the portfolio grid is built.
        checkLogin(activity);
        initPortfolio(activity);
    }

    private void initPortfolio(Activity activity) {
        txtPortfolioTitle = (TextView) activity.findViewById(R.id.txtPortfolioTitle);
        txtPortfolioNumOfBooks = (TextView) activity.findViewById(R.id.txtPortfolioNumOfBooks);
        layoutSearchResult = (LinearLayout) activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = (ProgressBar) activity.findViewById(R.id.progressSearchResult);
        layoutNoData = (LinearLayout) activity.findViewById(R.id.layoutNoData);
        // The grid must exist before onResume, which calls showPortfolioResult and
        // fetchPortfolioDataList on it.
        initPortfolioDataList(activity);
        checkPortfolioTitle();
    }

    /**
     * Switches between the grid and the empty state. hideNoData controls whether layoutNoData is
     * touched at all: onResume passes false, so an empty list before the fetch just hides the grid
     * without flashing the no-data message, while the fetch callback passes true once the real
     * result is known.
     */
    private void showPortfolioResult(boolean hideNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (hideNoData) {
                layoutNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // Pass the data list to the adapter
            recyclerViewAdapter.setDataList(dataList);
            // clear the recycler view to refresh the layout
            recyclerView.getRecycledViewPool().clear();
            // notify the adapter that we have new items to be inserted
            recyclerViewAdapter.notifyDataSetChanged();

            layoutSearchResult.setVisibility(View.VISIBLE);
            if (hideNoData) {
                layoutNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the grid with a crash-tolerant grid layout manager and an adapter that shares
     * dataList by reference; the portfolio argument is whatever userPortfolioOptional holds when
     * this runs.
     */
    private void initPortfolioDataList(Activity activity) {
        // Find the RecyclerView and set the adapter
        recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Column count comes from UIUtils for the current activity, so the screen decides how many
        // books share a row.
        int numOfItems = UIUtils.calcNumOfItemsFavourite(this.activity);
        // Create the layout manager
        NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(this.activity, numOfItems, RecyclerView.VERTICAL, false);
        // Set the layout manager
        recyclerView.setLayoutManager(layoutManager);
        // Create the adapter

        recyclerViewAdapter = new PortfolioBookAdapter(this.activity, userPortfolioOptional.isPresent() ? userPortfolioOptional.get() : null, dataList, true);
        // Set the adapter
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * Resolves the portfolio title on a worker thread, since getUserPortfolio goes through
     * PortfolioService, then posts the text to the main looper because views may only be touched
     * there. A blank or absent portfolio name falls back to the localized
     * title_user_detail_portfolio string. As a side effect the shared userPortfolioOptional is
     * refreshed.
     */
    private void checkPortfolioTitle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String portfolioName = "";
                    Optional<UserPortfolio> portfolioOptional = getUserPortfolio();
                    if (portfolioOptional.isPresent()) {
                        portfolioName = portfolioOptional.get().getName();
                    }
                    if (StringUtils.isBlank(portfolioName)) {
                        portfolioName =  new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_detail_portfolio");
                    }
                    String finalPortfolioName = portfolioName;
                    new Handler(Looper.getMainLooper()).post(() ->
                    {
                        try {
                            txtPortfolioTitle.setText(finalPortfolioName);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Uses the service's cached lookup and stores the result in the shared field before returning
     * it, so later main-thread readers such as updatePortfolioNumOfBooks see the latest portfolio.
     */
    private Optional<UserPortfolio> getUserPortfolio() {
        userPortfolioOptional = PortfolioService.getInstance().getUserPortfolioWithCache(this.user);
        return userPortfolioOptional;
    }

    /**
     * Loads the portfolio books once: a non-empty dataList means an earlier resume already filled
     * it, so returning to the screen neither refetches nor duplicates entries.
     */
    private void fetchPortfolioDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        progressSearchResult.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    // getActiveNetworkInfo returns null when no network is active. The error
                    // dialog must be shown on the UI thread, and this return still passes through
                    // finally, which hides the spinner.
                    if (getNetwork(activity) == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    Optional<UserPortfolio> portfolioOptional = getUserPortfolio();

                    // Called after getUserPortfolio so the posted runnable reads the freshly
                    // stored portfolio when counting books.
                    updatePortfolioNumOfBooks();

                    List<UserPortfolioBook> bookList;
                    if (portfolioOptional.isPresent()) {
                        // Books are taken from the portfolio map's values and copied into a new
                        // list, so sorting leaves the map's view untouched.
                        bookList = new ArrayList<>(portfolioOptional.get().getPortfolioBooks().values());
                    } else {
                        bookList = new ArrayList<>();
                    }
                    // Ascending by weight through compareTo: weights 3, 1, 2 come out as 1, 2, 3,
                    // and that is the grid order, since items are appended at the end.
                    bookList.sort((holder1, holder2) -> {
                        return holder1.getWeight().compareTo(holder2.getWeight());
                    });
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appending with onTop false keeps the sorted order; books already in
                            // dataList are skipped.
                            addDataItem(bookList, false);
                            recyclerViewAdapter.notifyDataSetChanged();
                            showPortfolioResult(true);
                            hideProgressBar(progressSearchResult);
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Runs on every exit, including the no-network return and exceptions, so the
                    // spinner is hidden either way; hiding it again after the success path changes
                    // nothing.
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Posted to the main looper because it sets a TextView. The pattern resource is wrapped in
     * parentheses and formatted with the book count; for a pattern of "%d books" and a portfolio
     * of 5 entries the label reads "(5 books)". An absent portfolio counts as 0.
     */
    private void updatePortfolioNumOfBooks() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    int numOfBooks = userPortfolioOptional.isPresent() ? userPortfolioOptional.get().getPortfolioBooks().size() : 0;
                    String numOfBooksTxt = String.format(
                            "(" + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_portfolio_num_of_books_pattern") + ")",
                            numOfBooks);
                    txtPortfolioNumOfBooks.setText(numOfBooksTxt);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Hides the given progress bar from any thread by routing through runOnUiThread; any exception
     * while posting is swallowed.
     */
    private void hideProgressBar(ProgressBar progress) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Adds one book unless an equal one is already present. onTop inserts at index 0, so adding A
     * then B on top gives B, A, while false appends in call order.
     */
    private void addDataItem(UserPortfolioBook dataItem, boolean onTop) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(dataItem)) {
            return;
        }
        if (onTop) {
            dataList.add(0, dataItem);
        } else {
            dataList.add(dataItem);
        }
    }

    /**
     * Adds each book in list order through the single-item version, so its duplicate check still
     * applies.
     */
    private void addDataItem(List<UserPortfolioBook> dataItems, boolean onTop) {
        for (UserPortfolioBook dataItem: dataItems) {
            addDataItem(dataItem, onTop);
        }
    }

    /**
     * Binds the header views and the close and share buttons, then starts the collection count,
     * comment count and description loads, and finally fills avatar and name from user. The close
     * button plays the alpha animation and finishes this activity.
     */
    private void checkLogin(Activity activity) {
        imageViewAvatar = (ImageView) activity.findViewById(R.id.imageViewAvatar);
        txtUserName = (TextView) activity.findViewById(R.id.txtUserName);
        layoutSignOut = (LinearLayout) activity.findViewById(R.id.layoutSignOut);
        layoutSignOutParent = (LinearLayout) activity.findViewById(R.id.layoutSignOutParent);
        layoutCountOfCollection = (LinearLayout) activity.findViewById(R.id.layoutCountOfCollection);
        txtCountOfCollection = (TextView) activity.findViewById(R.id.txtCountOfCollection);
        layoutCountOfComment = (LinearLayout) activity.findViewById(R.id.layoutCountOfComment);
        txtCountOfComment = (TextView) activity.findViewById(R.id.txtCountOfComment);
        btnClose = (FloatingActionButton) activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        btnShare = (FloatingActionButton) activity.findViewById(R.id.btnShare);

        checkShare();

        checkCountOfCollection();

        checkCountOfComment();

        checkDesc();

        showLoginResult();
    }

    /**
     * Makes the collection counter open UserDetailCollectionActivity in public mode for this user,
     * and loads the count shown on it.
     */
    private void checkCountOfCollection() {
        try {
            layoutCountOfCollection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle bundle = new Bundle();
                        // The opened screen receives id, name and the public_mode name as strings
                        // in the extras bundle.
                        bundle.putString("userId", user.getId());
                        bundle.putString("userName", user.getName());
                        bundle.putString("publicAccess", PublicAccessEnum.public_mode.name());

                        Intent intent = new Intent(activity, UserDetailCollectionActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Cache key is per user and per access mode; for user id "u42" it is
                        // LAST_DATA_USER_COLLECTION_COUNT_PUBLIC_u42.
                        String cacheKey = new StringBuilder().append("LAST_DATA_USER_COLLECTION_COUNT").append("_")
                                .append("PUBLIC").append("_")
                                .append(user.getId()).toString();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        final Long countOfCollection;
                        // A cached count still within Const.ONE_DAY is reused; otherwise the
                        // service is queried and its result saved as a decimal string, which
                        // Long.parseLong reads back on the next visit. A non-numeric stored value
                        // throws, is logged, and leaves the label unchanged.
                        if (stateRepository.isExistsWithExpiration(cacheKey, Const.ONE_DAY)) {
                            String jsonString = stateRepository.getValueById(cacheKey);
                            countOfCollection = Long.parseLong(jsonString);
                        } else {
                            countOfCollection = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countOfUserCollection(user.getId(), PublicAccessEnum.public_mode);
                            stateRepository.save(new RealmState(cacheKey, countOfCollection.toString()));
                        }
                        new Handler(Looper.getMainLooper()).post(() ->
                        {
                            try {
                                // formatViewCount turns the raw count into the displayed text;
                                // view errors here are ignored.
                                txtCountOfCollection.setText(NumberUtils.formatViewCount(countOfCollection));
                            } catch (Exception e) {
                                // do nothing
                            }
                        });

                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as checkCountOfCollection but for comments: a tap opens UserDetailCommentActivity
     * in public mode, and the count uses its own cache key built from
     * LAST_DATA_USER_COMMENT_COUNT, PUBLIC and the user id, reused within Const.ONE_DAY.
     */
    private void checkCountOfComment() {
        try {
            layoutCountOfComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", user.getId());
                        bundle.putString("userName", user.getName());
                        bundle.putString("publicAccess", PublicAccessEnum.public_mode.name());

                        Intent intent = new Intent(activity, UserDetailCommentActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String cacheKey = new StringBuilder().append("LAST_DATA_USER_COMMENT_COUNT").append("_")
                                .append("PUBLIC").append("_")
                                .append(user.getId()).toString();
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        final Long countOfCollection;
                        if (stateRepository.isExistsWithExpiration(cacheKey, Const.ONE_DAY)) {
                            String jsonString = stateRepository.getValueById(cacheKey);
                            countOfCollection = Long.parseLong(jsonString);
                        } else {
                            countOfCollection = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).countOfUserComment(user.getId(), PublicAccessEnum.public_mode);
                            stateRepository.save(new RealmState(cacheKey, countOfCollection.toString()));
                        }
                        new Handler(Looper.getMainLooper()).post(() ->
                        {
                            try {
                                txtCountOfComment.setText(NumberUtils.formatViewCount(countOfCollection));
                            } catch (Exception e) {
                                // do nothing
                            }
                        });

                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches the remote profile through UserService's cached lookup off the main thread and shows
     * the short description block only when the text is non-blank.
     */
    private void checkDesc() {
        try {
            layoutDesc = (LinearLayout) activity.findViewById(R.id.layoutDesc);
            txtDesc = (TextView) activity.findViewById(R.id.txtDesc);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Optional<UserProfile> userProfileOptional = UserService.getInstance().getRemoteProfileWithCache(user.getId());

                        // Visibility is posted first and the text second; both go to the main
                        // looper queue, so they run in that order. An absent profile hides the
                        // block and returns before any text is set.
                        new Handler(Looper.getMainLooper()).post(() ->
                        {
                            if (userProfileOptional.isPresent()) {
                                if (StringUtils.isNotBlank(userProfileOptional.get().getShortDesc())) {
                                    layoutDesc.setVisibility(View.VISIBLE);
                                } else {
                                    layoutDesc.setVisibility(View.GONE);
                                }
                            } else {
                                layoutDesc.setVisibility(View.GONE);
                            }
                        });

                        if ( ! userProfileOptional.isPresent() ) {
                            return;
                        }
                        UserProfile userProfile = userProfileOptional.get();
                        new Handler(Looper.getMainLooper()).post(() ->
                        {
                            try {
                                // A null description becomes an empty string, so setText gets no
                                // null.
                                txtDesc.setText(userProfile.getShortDesc() == null ? "" : userProfile.getShortDesc());
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            }
                        });
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Only installs the click listener; the link, texts and intent are built at tap time from the
     * current user.
     */
    private void checkShare() {
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent sharingIntent = new Intent();
                    // Link is the base string resource plus /users/ and the id; for base B and id
                    // u42 it becomes B/users/u42.
                    StringBuilder uriStr = new StringBuilder(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri"));
                    // user detail uri
                    uriStr.append("/").append(PathEnum.users.name()).append("/").append(user.getId());
                    Uri uri = Uri.parse(uriStr.toString());

                    String appName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                    String titleTxt = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_detail_invite");
                    // The invite format takes the user name first, then the app name.
                    titleTxt = String.format(titleTxt, user.getName(), appName);

                    // Plain-text body: name, blank line, invite line, blank line, link.
                    StringBuilder sbGreetingTxt = new StringBuilder(user.getName());
                    sbGreetingTxt.append("\n");
                    sbGreetingTxt.append("\n").append(titleTxt);
                    sbGreetingTxt.append("\n");
                    sbGreetingTxt.append("\n").append(uri);



                    StringBuilder sbHtmlTitle = new StringBuilder();
                    String htmlTitleFormat = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_user_detail_invite_html");
                    // The HTML version formats name, app name and link into its own resource
                    // pattern.
                    String htmlTitle = String.format(htmlTitleFormat,
                            user.getName(),
                            appName,
                            uri.toString());
                    sbHtmlTitle.append(htmlTitle);

                    String bodyText = sbGreetingTxt.toString();

                    String bodyHtml = sbHtmlTitle.toString();
                    String subject = user.getName();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    // ACTION_SEND carries both EXTRA_TEXT and EXTRA_HTML_TEXT, so the receiving
                    // app can use the plain or the HTML body.
                    sharingIntent.setType("text/html");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);// subject
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, bodyText); // text version
                    sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, bodyHtml); // html version
                    try {
                        // With no app to handle the chooser, a warning toast is posted through the
                        // event bus; any other failure while building the share falls to the outer
                        // catch and posts an error toast.
                        startActivity(Intent.createChooser(sharingIntent, "Share"));
                    } catch (ActivityNotFoundException ex) {
                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                    }
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }

    /**
     * Fills the header from user. With a photo URL, Glide loads it circle-cropped into the avatar,
     * showing default_image on a load error or a null model. Without one, a round letter avatar is
     * drawn from the first character of the name, tinted by ColorGenerator.MATERIAL keyed on the
     * user id, so the same id keeps the same color. An empty or null name throws there, is logged,
     * and the avatar is left as is.
     */
    private void showLoginResult() {
        if (user != null) {
            String userName = user.getName();
            String avatarUrl = user.getPhotoUrl();
            if (avatarUrl != null) {
                try {
                    Glide.with(activity.getApplicationContext())
                            .load(avatarUrl)
                            .transform(new CircleCrop())
                            .apply(GlideConst.avatarRequestOptions())
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(imageViewAvatar);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            } else {
                try {
                    String avatarName = String.valueOf(userName.charAt(0));
                    int color = ColorGenerator.MATERIAL.getColor(user.getId());
                    TextDrawable drawable = TextDrawable.builder()
                            .buildRound(avatarName, color);
                    imageViewAvatar.setImageDrawable(drawable);
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
            txtUserName.setText(userName);
            layoutSignOutParent.setVisibility(View.VISIBLE);
        } else {


            // No user: shows the launcher image and hides layoutSignOutParent.
            imageViewAvatar.setImageResource(R.drawable.ic_launcher_xxxhdpi);
            layoutSignOutParent.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when no network is active; fetchPortfolioDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Every resume refreshes the grid from dataList and tries a portfolio fetch, which is skipped
     * once the list holds books.
     */
    @Override
    public void onResume() {
        super.onResume();

        showPortfolioResult(false);

        fetchPortfolioDataList();

        setBookCoverAlpha(0.15F);

        doOnChangeHomeCover();
    }

    /**
     * Registration lasts from onStart to onStop, so bus events reach this activity only while it
     * is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Register event bus
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister event bus
        EventBusUtils.unregister(this);
    }

}
