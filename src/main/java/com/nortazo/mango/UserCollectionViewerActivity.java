/*
 * Displays the books of one user collection, which arrives as JSON in the "collection" extra, in a
 * grid that fills page by page as the user scrolls. Each page is a slice of the collection's own
 * book set; its ids are resolved to Book objects through the search service on a worker thread,
 * and the results are appended to the shared dataList on the UI thread, where the adapter reads
 * them. The page and loadingMore fields link the first fetch in onResume with the later
 * scroll-driven loads. The same screen also toggles the signed-in user's favourite on the
 * collection, tracked in the volatile favouriteId, shares a link to it, and shows a bottom banner
 * ad unless the version is filtered or the user is subscribed.
 */
package com.nortazo.mango;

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
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.ListItemSizeTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserCollectionBook;
import com.nortazo.mango.model.UserFavouriteCollection;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnAddFavouriteCollectionLogEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnSyncFavouriteCollectionStatusRealtimeEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.Normalizer;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCollectionViewerActivity extends NoInternetBarActivity {

    /**
     * Deserialised from the launching intent in onCreate; every method below reads the book set,
     * name, id, owner and statistic from it, so it must be set before init runs.
     */
    private UserCollection collection;
    private Parcelable recyclerViewState;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private RecyclerView recyclerView;
    private FavouriteAdapter recyclerViewAdapter;
    private View root;
    private Activity activity;
    private AlertDialog progressDialog;
    private ProgressBar progressSearchResult;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private ProgressBar progressLoadMore;
    /**
     * Index of the last page appended to dataList; 0 after the first fetch, and raised by one only
     * after a load-more succeeds on the UI thread.
     */
    private int page = 0;
    /**
     * Set on the UI thread when a load-more starts and cleared by the handler message that each
     * load-more thread sends, so scroll events never start a second concurrent load.
     */
    private boolean loadingMore = false;
    private DocumentSnapshot lastDocument = null;
    private List<Book> dataList = new ArrayList<>();
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    /**
     * Written by worker threads after the favourite lookup, add or delete, and read by the click
     * handler on the main thread; a non-blank value means the current user has favourited this
     * collection and is the record id that a delete removes.
     */
    private volatile String favouriteId;
    public String lastCacheCoverUrl = null;
    public ImageView btnShare;
    public LinearLayout layoutShare;

    private Gson gson = new Gson();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden because the layout brings its own title and close button.
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        setContentView(R.layout.activity_user_collection_viewer);

        setCheckBookQuickView(true);

        activity = this;
        Bundle extras = getIntent().getExtras();
        // The extra holds the collection serialised as JSON; it is parsed before init because init
        // immediately reads the collection's name and owner.
        String collectionJson = (String) extras.get("collection");
        this.collection = JsonUtils.jsonToObject(collectionJson, new TypeToken<UserCollection>() {
        });

        init(activity, savedInstanceState);
    }

    /**
     * Wires the screen in a fixed order: ads, then views, then the grid, because showResult,
     * checkFavouriteButton and checkShare all use views and the adapter found earlier in this
     * method.
     */
    private void init(Activity activity, @Nullable Bundle savedInstanceState) {
        loadAds(activity);

        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(collection.getName());
        btnClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(v);
                        finish();
                    }
                });

        layoutShare = activity.findViewById(R.id.layoutShare);
        btnShare = activity.findViewById(R.id.btnShare);

        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);

        initDataList(activity);

        // With the list still empty this only hides the result area; passing false leaves the
        // no-data text untouched until a real fetch has finished.
        showResult(false);

        checkFavouriteButton();
        doOnChangeHomeCover();
        checkShare();
    }

    /**
     * hasSearch is true only after a fetch has run, so the no-data text appears only when a
     * finished load gave nothing, not during the initial empty state.
     */
    private void showResult(boolean hasSearch) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (hasSearch) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            // The adapter gets the list again and the recycled view pool is cleared so cells from
            // the earlier layout are not reused with stale content.
            recyclerViewAdapter.setDataList(dataList);
            recyclerView.getRecycledViewPool().clear();
            recyclerViewAdapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (hasSearch) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the grid with a column count computed from the screen, binds the adapter to the
     * shared dataList, and adds the scroll listener that drives paging.
     */
    private void initDataList(Activity activity) {
        recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        int numOfRows = UIUtils.calcNumOfItemsFavourite(this);
        NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(this, numOfRows);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerViewAdapter = new FavouriteAdapter(this, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
        recyclerView.setAdapter(recyclerViewAdapter);
        this.recyclerViewLayoutManager = recyclerView.getLayoutManager();
        // Created on the UI thread during onCreate, so its messages run on the main looper; the
        // worker posts its UI update before sending this message, and since both go to the same
        // queue, the new rows are applied before loadingMore is cleared.
        Handler msgHandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                loadingMore = false;
            }
        };
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // canScrollVertically(1) is false once the list is at its bottom edge.
                        // This fires on every scroll state change while at the bottom; only one
                        // load runs at a time, and none starts past the last page.
                        if (!recyclerView.canScrollVertically(1) && !loadingMore
                                && (UserCollectionViewerActivity.this.page + 1) * Const.PAGE_SIZE_10 < collection.getCollectionBooks().size()) {
                            // Example with 25 books: after page 0, 1*10 < 25 loads page 1; after
                            // page 1, 20 < 25 loads page 2; after page 2, 30 < 25 is false and
                            // paging stops.
                            loadingMore = true;
                            progressLoadMore.setVisibility(View.VISIBLE);
                            new Thread() {

                                public void run() {
                                    try {
                                        // The next page after the current one, so the first
                                        // load-more asks for page 1 after fetchDataList has loaded
                                        // page 0. The shared page field advances only on success.
                                        int nextPage = UserCollectionViewerActivity.this.page + 1;
                                        // Runs off the UI thread; the local page shadows the
                                        // field, which is why the field is always written with the
                                        // qualified name.
                                        Page<UserCollectionBook> page = getAll(nextPage, Const.PAGE_SIZE_10);
                                        List<Book> dataList = convertBookIdsToBook(page.getRows());

                                        // dataList and the adapter are touched only on the UI
                                        // thread; the worker hands over the converted list here.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                UserCollectionViewerActivity.this.page = nextPage;
                                                addDataItem(dataList, false);
                                                recyclerViewAdapter.notifyDataSetChanged();
                                                showResult(false);
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    } finally {
                                        // Sent from finally so that a failed load still hides the
                                        // spinner and clears loadingMore, leaving page unchanged
                                        // so the same page is retried on the next scroll.
                                        msgHandler.sendEmptyMessage(0);
                                    }
                                }
                            }.start();
                        }
                    }
                });

        // Restores a scroll position saved by onPause when one is held; a failure only logs and
        // leaves the grid at the top.
        try {
            if (recyclerViewState != null) {
                recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Hides the favourite toggle when the signed-in user owns the collection, looks up the user's
     * favourite record on a worker thread to pick the filled or outlined icon, and installs the
     * add/remove click handler.
     */
    private void checkFavouriteButton() {
        LinearLayout layoutBtnFavourite = (LinearLayout) findViewById(R.id.layoutBtnFavourite);
        ImageButton btnFavourite = (ImageButton) findViewById(R.id.btnFavourite);

        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getUid().equals(collection.getUser().getId())) {
            layoutBtnFavourite.setVisibility(View.GONE);
        } else {
            layoutBtnFavourite.setVisibility(View.VISIBLE);
        }


        // Kept unclickable until the lookup finishes, so a tap cannot act on an unknown
        // favouriteId; the finally block re-enables it even when the lookup throws.
        layoutBtnFavourite.setClickable(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Returns the id of the user's favourite record for this collection; a blank
                    // result is read as not favourited.
                    String favouriteId = searchService.isFavouriteCollection(collection.getId(), FirebaseAuth.getInstance().getUid());
                    UserCollectionViewerActivity.this.favouriteId = favouriteId;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            if (StringUtils.isNotBlank(favouriteId)) {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_24_gray);
                            } else {
                                btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_24);
                            }
                        } catch (Exception e) {
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage());
                } finally {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            layoutBtnFavourite.setClickable(true);
                        } catch (Exception e) {
                        }
                    });
                }
            }
        }).start();

        // Signed-out users are sent to login; otherwise a non-blank favouriteId deletes the record
        // and an empty one adds a record and bumps the star count, each on worker threads.
        layoutBtnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(layoutBtnFavourite);
                try {
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // A toast is posted through the event bus and the login screen is opened; the
                    // return ensures no favourite change is attempted without a user.
                    if (user == null) {
                        try {
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
                            Bundle logindata = new Bundle();
                            Intent myIntent = null;
                            myIntent = new Intent(activity, LoginActivity.class);
                            myIntent.putExtras(logindata);
                            activity.startActivity(myIntent);
                            return;
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                            return;
                        }
                    }

                    // Disabled for the duration of the add or delete; the worker that writes
                    // favouriteId re-enables it in its finally block.
                    layoutBtnFavourite.setClickable(false);
                    if (StringUtils.isNotBlank(favouriteId)) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    searchService.deleteFavouriteCollection(favouriteId);

                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_border_24);
                                        } catch (Exception e) {
                                        }
                                    });

                                    // Cleared only after the delete call returned, so a failed
                                    // delete keeps the old id and the next tap tries the delete
                                    // again.
                                    UserCollectionViewerActivity.this.favouriteId = null;

                                    EventBusUtils.post(new OnSyncFavouriteCollectionStatusRealtimeEvent());
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            layoutBtnFavourite.setClickable(true);
                                        } catch (Exception e) {
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // A missing favourite count is treated as 0; the service
                                    // returns the new total, which is stored back into the
                                    // in-memory statistic, e.g. 4 stars plus 1 gives 5.
                                    long totalFavourite =
                                            collection.getStatistic().getFavoriteCount() == null ? 0 : collection.getStatistic().getFavoriteCount();
                                    long newFavourite = searchService.addCollectionStar(collection.getId(), totalFavourite, 1);
                                    collection.getStatistic().setFavoriteCount(newFavourite);
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            }
                        }).start();

                        // Runs independently of the star-count thread above; only this thread
                        // re-enables the button and records favouriteId, so a later tap may delete
                        // the new record.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    UserFavouriteCollection favouriteCollection = new UserFavouriteCollection();
                                    // The record gets a fresh random id plus sequence and exact
                                    // keywords built from the collection name, the current user
                                    // and the current time.
                                    favouriteCollection.setId(UUID.randomUUID().toString());
                                    favouriteCollection.setCollectionId(collection.getId());
                                    favouriteCollection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(collection.getName())));
                                    favouriteCollection.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(collection.getName())));
                                    favouriteCollection.setUser(UserService.getInstance().getCurrentUser());
                                    favouriteCollection.setTime(System.currentTimeMillis());
                                    String addedId = searchService.addFavouriteCollection(favouriteCollection);
                                    favouriteId = addedId;

                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            btnFavourite.setImageResource(R.drawable.ic_baseline_favorite_24_gray);
                                        } catch (Exception e) {
                                        }
                                    });
                                    EventBusUtils.post(new OnSyncFavouriteCollectionStatusRealtimeEvent());
                                    EventBusUtils.post(new OnAddFavouriteCollectionLogEvent(collection));
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                } finally {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            layoutBtnFavourite.setClickable(true);
                                        } catch (Exception e) {
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Shows a blocking wait dialog, then on a worker thread builds a text message with header,
     * caption, app name, description and a link, and opens the system share chooser.
     */
    private void checkShare() {

        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // Non-cancelable so the user cannot start a second share while one is being
                    // prepared; the finally block below dismisses it.
                    progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The link is the configured base from the string resource, then
                                // the collections path, then the collection id, for example base +
                                // "/collections/" + id.
                                Uri deepLink =
                                        Uri.parse(
                                                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri")
                                                        + "/"
                                                        + PathEnum.collections.name()
                                                        + "/"
                                                        + collection.getId());

                                String appName = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                                String description = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                                String header = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_collection");

                                String caption = collection.getName();
                                // Names longer than 200 characters are cut to their first 200
                                // characters plus "..."; a 250-character name becomes 203
                                // characters.
                                if (caption.length() > 200) {
                                    caption = caption.substring(0, 200) + "...";
                                }
                                String imageUrl = null;
                                try {
                                    imageUrl = collection.getCovers().iterator().next();
                                } catch (Exception e) {
                                    imageUrl = null;
                                }
                                if (!StringUtils.isNotBlank(imageUrl)) {
                                    imageUrl = ConfigCacheService.getSettingAppIconUrl();
                                }

                                Intent emailIntent = new Intent();
                                emailIntent.setAction(Intent.ACTION_SEND);
                                //set the type
                                emailIntent.setType("text/plain");
                                // add a subject
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, header);
                                // build the body of the message to be shared
                                emailIntent.putExtra(Intent.EXTRA_TEXT,
                                        header + "\n\n"
                                                + caption + "\n\n"
                                                + appName + "\n\n"
                                                + description + "\n\n"
                                                + deepLink);
                                // start the chooser for sharing
                                try {
                                    // When no app can handle ACTION_SEND, a warning toast is
                                    // posted instead of failing.
                                    startActivity(Intent.createChooser(emailIntent, "Share"));
                                } catch (ActivityNotFoundException ex) {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                                }
                            } catch (Exception e) {
                                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                progressDialog.dismiss();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
                }
            }
        });
    }


    /**
     * Returns null when the device has no active network; fetchDataList treats that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }

    /**
     * Saves the grid's scroll state so initDataList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (recyclerViewLayoutManager != null) {
                recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Each resume attempts a fetch, but fetchDataList returns at once once any books are loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchDataList();
    }

    /**
     * Loads page 0 on a worker thread, or shows a no-internet dialog when there is no active
     * network; the list is fetched only while it is empty.
     */
    private void fetchDataList() {
        // A collection that resolves to no books leaves dataList empty, so it is fetched again on
        // every resume.
        if (!CollectionUtils.isEmpty(dataList)) {
            //no need for fetching again
            return;
        }
        progressDialog = new MySpotsDialog(this, R.style.Custom);
        progressSearchResult.setVisibility((View.VISIBLE));
        new Thread() {
            public void run() {
                try {
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                    } else {
                        // Resets to the first page before the slice is taken, so a fresh load
                        // always starts at page 0.
                        page = 0;
                        Page<UserCollectionBook> page = getAll(UserCollectionViewerActivity.this.page, Const.PAGE_SIZE_10);
                        List<Book> dataList = convertBookIdsToBook(page.getRows());

                        // The fetched rows are applied on the UI thread and showResult(true) then
                        // shows either the grid or the no-data text.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                addDataItem(dataList, false);
                                recyclerViewAdapter.notifyDataSetChanged();
                                showResult(true);
                                progressSearchResult.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // On failure the result area is still refreshed, showing the no-data text when
                    // nothing was loaded.
                    activity.runOnUiThread(() -> showResult(true));
                } finally {
                    // Runs for the offline, success and failure paths alike, so the spinner is
                    // always hidden once the thread ends.
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Appends one book, or inserts it first when top is true, skipping any book the list already
     * contains as judged by Book.equals.
     */
    private void addDataItem(Book item, boolean top) {
        if (dataList == null) {
            return;
        }
        if (dataList.contains(item)) {
            return;
        }

        // Books whose id is a key in the collection's book map are flagged selected before they
        // are stored.
        if(this.collection.getCollectionBooksMap().containsKey(item.getId())){
            item.setSelected(Boolean.TRUE);
        }

        if (top) {
            dataList.add(0, item);
        } else {
            dataList.add(item);
        }
    }

    /**
     * Keeps the order of items when appending; with top true each item goes to index 0, so the
     * batch would end up reversed.
     */
    private void addDataItem(List<Book> items, boolean top) {
        for (Book item : items) {
            addDataItem(item, top);
        }
    }

    /**
     * Posts the hide to the UI thread so it can be called from worker threads such as
     * fetchDataList's finally block.
     */
    private void hideProgressBar(ProgressBar progressBar) {
        try {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            progressBar.setVisibility(android.view.View.GONE);
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Pages through the collection's book set in memory, with no service call: page 2 of size 10
     * over 25 books gives subList(20, min(25, 30)), i.e. the last 5 rows, with total 25.
     */
    public Page<UserCollectionBook> getAll(int page, int size) {
        Set<UserCollectionBook> objects = collection.getCollectionBooks();

        // The set is copied to a list so it can be sliced; page order follows the set's iteration
        // order.
        List<UserCollectionBook> data = new ArrayList<>(objects);

        long total = collection.getCollectionBooks().size();

        // A start index past the end of the list would make subList throw; the scroll listener
        // only asks for a page whose start is below the total, and page 0 of an empty set gives an
        // empty slice.
        List<UserCollectionBook> results = data.subList(page * size, (int) Math.min(total, page * size + size));

        return new Page<>(results, page, size, total);
    }

    /**
     * Turns a page of collection rows into Book objects with one service call for all their ids;
     * an empty or null page returns an empty list without calling the service.
     */
    private List<Book> convertBookIdsToBook(List<UserCollectionBook> rows) throws Exception {
        if (CollectionUtils.isEmpty(rows)) {
            return new ArrayList<>();
        }
        // fetch the books by their ids, keeping the order of the rows
        List<String> ids = new ArrayList<>();
        for (UserCollectionBook item : rows) {
            ids.add(item.getId());
        }

        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(ids);
        // If the service returned the same id twice, the later Book replaces the earlier one in
        // this map.
        Map<String, Book> bookMap = new HashMap<>();
        for (Book book : books) {
            bookMap.put(book.getId(), book);
        }

        List<Book> results = new ArrayList<>();
        // Re-walking the rows, not the fetched list, restores row order; an id the service does
        // not return is skipped.
        for (UserCollectionBook ids2 : rows) {
            Book item = bookMap.get(ids2.getId());
            if (item != null) {
                results.add(item);
            }
        }
        return results;
    }

    private void loadAds(Activity activity) {

        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }

        // Subscribers get the whole bottom ad area hidden, not just an empty banner, so no space
        // is reserved for it.
        if (SubscriptionPlanService.hasRegistered()) {

            LinearLayout adViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);

            adViewContainerBottom.setVisibility(View.GONE);

            return;
        }
        FrameLayout adViewContainerBottom = activity.findViewById(R.id.adViewContainerBottom);

        BannerAdsInstance bannerAdsInstance = new BannerAdsInstance(this, adViewContainerBottom, R.string.mango_book_related_bottom);
        bannerAdsInstance.setup();
    }
}
