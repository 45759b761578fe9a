/*
 * Builds the four-page favourite tab: the book page is a child FavouriteFragment, and the other
 * three pages are RecyclerViews whose adapters hold static lists that outlive the view. fetchLists
 * records the current uid and loads My collections and the favourite collections and quotations on
 * worker threads. Each worker refills its static list on the main thread and calls its show
 * method, which switches between the list and the empty text. Bus events for created, updated or
 * deleted collections reload My collections, favourite sync events reload the favourite pages, and
 * login or logout reloads both; onResume reloads when the uid has changed since the last load.
 * Lists already loaded are reused unless a refresh is forced.
 */
package com.nortazo.mango.ui.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.nortazo.mango.Const;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.UserCollectionDetailActivity;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.Quotations;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.UserFavouriteCollection;
import com.nortazo.mango.model.UserFavouriteQuotations;
import com.nortazo.mango.model.event.OnCreatedCollectionEvent;
import com.nortazo.mango.model.event.OnDeletedCollectionEvent;
import com.nortazo.mango.model.event.OnLoginSuccessEvent;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnSyncFavouriteCollectionStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnSyncFavouriteQuotationStatusRealtimeEvent;
import com.nortazo.mango.model.event.OnUpdateBookShelfStatusEvent;
import com.nortazo.mango.model.event.OnUpdateCollectionEvent;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.publiccollection.listview.UserCollectionAdapter;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.IHiddenFragment;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.common.NoInternetFragment;
import com.nortazo.mango.ui.favourite.favourite.FavouriteFragment;
import com.nortazo.mango.ui.quotations.activity.listview.QuotationsAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.ListUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Favourite tab of MainActivity with four pages: the favourite books (FavouriteFragment, as a child),
 * the signed-in user's own collections, and the collections and quotations the user favourited.
 * A collection opens in the viewer on tap; a long press on an own collection offers editing its
 * books and deleting it; the add button names a new collection. A quotation opens its detail.
 */
public class FavouriteParentFragment extends NoInternetFragment implements IHiddenFragment {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static FavouriteParentFragment INSTANCE = null;

    /**
     * Tab positions in the order initTab adds them; showTab shows the shared favourite layout for
     * every position from TAB_FAVOURITE_COLLECTIONS up.
     */
    private static final int TAB_BOOKS = 0;
    private static final int TAB_COLLECTIONS = 1;
    private static final int TAB_FAVOURITE_COLLECTIONS = 2;
    private static final int TAB_FAVOURITE_QUOTATIONS = 3;
    /**
     * Item ids of the long-press popup, compared in its click listener.
     */
    private static final int MENU_EDIT = 1;
    private static final int MENU_DELETE = 2;

    /**
     * Static like the other tabs' state, so a recreated view shows the same page and list.
     */
    private static int lastTab = TAB_BOOKS;
    /**
     * The adapters hold these same list objects, so the lists are always cleared and refilled in
     * place, never replaced.
     */
    private static List<UserCollection> collectionList = new ArrayList<>();
    private static List<UserCollection> favouriteCollectionList = new ArrayList<>();
    private static List<Quotations> favouriteQuotationsList = new ArrayList<>();
    /**
     * Uid the lists were last requested for; FirebaseAuth returns null when nobody is signed in,
     * so signed-out loads record null.
     */
    private static String listUserId;

    private Activity activity;
    private View root;
    /**
     * Set through setHidden and written to the saved state, where onCreate reads it back.
     */
    private boolean isHidden = true;

    private FrameLayout favouriteContainer;
    private LinearLayout layoutMyCollection;
    private LinearLayout layoutAddCollection;
    private TextView txtNoCollection;
    private ProgressBar progressCollection;
    private RecyclerView recyclerViewCollection;
    private UserCollectionAdapter collectionAdapter;
    private LinearLayout layoutFavourite;
    private ProgressBar progressFavourite;
    private TextView txtNoFavourite;
    private RecyclerView recyclerViewFavouriteCollection;
    private RecyclerView recyclerViewFavouriteQuotations;
    private UserCollectionAdapter favouriteCollectionAdapter;
    private QuotationsAdapter favouriteQuotationsAdapter;
    private AlertDialog progressDialog;

    /**
     * Every call after the first returns the same fragment, so its instance fields are shared by
     * all callers.
     */
    public static FavouriteParentFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FavouriteParentFragment();
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated while hidden stays hidden, as the other tabs do.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_favourite_parent, container, false);
        // Kept for the worker threads, which post their results back through runOnUiThread.
        activity = getActivity();
        init(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child survives recreation in the child fragment manager, so it is added only once.
        if (getChildFragmentManager().findFragmentById(R.id.favouriteContainer) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.favouriteContainer, new FavouriteFragment()).commit();
        }
    }

    private void init(View root) {
        favouriteContainer = root.findViewById(R.id.favouriteContainer);
        layoutMyCollection = root.findViewById(R.id.layoutMyCollection);
        layoutAddCollection = root.findViewById(R.id.layoutAddCollection);
        txtNoCollection = root.findViewById(R.id.txtNoCollection);
        progressCollection = root.findViewById(R.id.progressCollection);
        recyclerViewCollection = root.findViewById(R.id.recyclerViewCollection);
        layoutFavourite = root.findViewById(R.id.layoutFavourite);
        progressFavourite = root.findViewById(R.id.progressFavourite);
        txtNoFavourite = root.findViewById(R.id.txtNoFavourite);
        recyclerViewFavouriteCollection = root.findViewById(R.id.recyclerViewFavouriteCollection);
        recyclerViewFavouriteQuotations = root.findViewById(R.id.recyclerViewFavouriteQuotations);

        // Order matters: showTab calls showFavourites, which notifies the favourite adapters that
        // initFavouriteLists creates, so all setup must run before showTab.
        initTab(root);
        initCollectionList();
        initFavouriteLists();

        layoutAddCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                CollectionNameDialog dialog = new CollectionNameDialog(activity, new UserCollection());
                // Not cancelable: back or an outside tap does not close it, only its own close and
                // send buttons do.
                dialog.setCancelable(false);
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "collectionNameCreateDialog");
            }
        });
        // Shared by both empty texts; the tap opens the login screen only while signed out and
        // does nothing otherwise.
        View.OnClickListener signIn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserService.getInstance().isSignedIn()) {
                    AlphaAnimationUtils.start(v);
                    startActivity(new Intent(activity, LoginActivity.class));
                }
            }
        };
        txtNoCollection.setOnClickListener(signIn);
        txtNoFavourite.setOnClickListener(signIn);

        // Shows the remembered page; fetchLists(false) reuses lists already held in the static
        // fields instead of reloading them.
        showTab(lastTab);
        fetchLists(false);
    }

    /**
     * Loads My collections and the favourite lists for the signed-in user, remembering whose lists
     * they are so that onResume can tell a change of user.
     */
    private void fetchLists(boolean forceRefresh) {
        // Recorded before the loads start, so onResume compares against the user the lists were
        // requested for.
        listUserId = FirebaseAuth.getInstance().getUid();
        fetchCollections(forceRefresh);
        fetchFavourites(forceRefresh);
    }

    private void initTab(View root) {
        TabLayout tabLayout = root.findViewById(R.id.tabLayoutFavourite);
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        // The second argument selects the tab, so only the remembered page starts selected; the
        // listener is added afterwards, so this selection does not fire it, and init calls showTab
        // itself.
        tabLayout.addTab(tabLayout.newTab().setText(langUtils.getStringResourceByName("title_tab_favourite_books")), lastTab == TAB_BOOKS);
        tabLayout.addTab(tabLayout.newTab().setText(langUtils.getStringResourceByName("title_tab_my_collections")), lastTab == TAB_COLLECTIONS);
        tabLayout.addTab(tabLayout.newTab().setText(langUtils.getStringResourceByName("title_tab_favourite_collections")), lastTab == TAB_FAVOURITE_COLLECTIONS);
        tabLayout.addTab(tabLayout.newTab().setText(langUtils.getStringResourceByName("title_tab_favourite_quotations")), lastTab == TAB_FAVOURITE_QUOTATIONS);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Kept static, so a recreated view reopens on this page.
                lastTab = tab.getPosition();
                showTab(lastTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void showTab(int tab) {
        favouriteContainer.setVisibility(tab == TAB_BOOKS ? View.VISIBLE : View.GONE);
        layoutMyCollection.setVisibility(tab == TAB_COLLECTIONS ? View.VISIBLE : View.GONE);
        // Both favourite pages share one layout; showFavourites picks which of its two lists is
        // visible.
        layoutFavourite.setVisibility(tab >= TAB_FAVOURITE_COLLECTIONS ? View.VISIBLE : View.GONE);
        showFavourites();
    }

    private void initCollectionList() {
        // Two columns on phones, four on tablets, as on the user's collection screen.
        int columnCount = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        recyclerViewCollection.setLayoutManager(new NoCrashGridLayoutManager(activity, columnCount));
        collectionAdapter = new UserCollectionAdapter(activity, collectionList);
        recyclerViewCollection.setAdapter(collectionAdapter);

        // The adapter opens the viewer on tap; the owner's actions come on a long press. After a
        // long press the rest of the gesture is taken from the row, so releasing does not also
        // open the viewer.
        final boolean[] longPressed = {false};
        // The flag is a one-element array because the anonymous listeners can capture only
        // effectively final locals.
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerViewCollection.findChildViewUnder(e.getX(), e.getY());
                if (child == null) {
                    return;
                }
                int position = recyclerViewCollection.getChildAdapterPosition(child);
                // Rows without an adapter position, or beyond the current list, get no menu.
                if (position != RecyclerView.NO_POSITION && position < collectionList.size()) {
                    longPressed[0] = true;
                    showCollectionMenu(child, collectionList.get(position));
                }
            }
        });
        recyclerViewCollection.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // A new touch clears the flag, so a later tap opens the viewer again.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    longPressed[0] = false;
                }
                gestureDetector.onTouchEvent(e);
                // Returning true from the long press on makes RecyclerView intercept the gesture,
                // which cancels the row's own touch handling.
                return longPressed[0];
            }
        });
    }

    /**
     * The favourited collections open in the viewer and the quotations in their detail, on tap, as
     * their adapters do elsewhere.
     */
    private void initFavouriteLists() {
        // Favourite collections follow the same two or four column rule; quotations use a single
        // column.
        int columnCount = getResources().getBoolean(R.bool.isTablet) ? 4 : 2;
        recyclerViewFavouriteCollection.setLayoutManager(new NoCrashGridLayoutManager(activity, columnCount));
        favouriteCollectionAdapter = new UserCollectionAdapter(activity, favouriteCollectionList);
        recyclerViewFavouriteCollection.setAdapter(favouriteCollectionAdapter);
        recyclerViewFavouriteQuotations.setLayoutManager(new NoCrashGridLayoutManager(activity, 1));
        favouriteQuotationsAdapter = new QuotationsAdapter(activity, favouriteQuotationsList);
        recyclerViewFavouriteQuotations.setAdapter(favouriteQuotationsAdapter);
    }

    private void showCollectionMenu(View anchor, final UserCollection collection) {
        try {
            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            PopupMenu popup = new PopupMenu(activity, anchor);
            popup.getMenu().add(Menu.NONE, MENU_EDIT, Menu.NONE, langUtils.getStringResourceByName("title_collection_update_book"));
            popup.getMenu().add(Menu.NONE, MENU_DELETE, Menu.NONE, langUtils.getStringResourceByName("lbl_delete"));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == MENU_EDIT) {
                        Bundle bundle = new Bundle();
                        bundle.putString("collection", JsonUtils.objectToJson(collection));
                        // Same extras as a new collection, plus editMode as the string "true".
                        bundle.putString("editMode", String.valueOf(true));
                        Intent intent = new Intent(activity, UserCollectionDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (item.getItemId() == MENU_DELETE) {
                        askDelete(collection);
                    }
                    // Returning true marks the click as handled for every item.
                    return true;
                }
            });
            popup.show();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void askDelete(final UserCollection collection) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        AlertDialog dialog = new MyAlertDialog(activity);
        // The localized message takes the collection name as its format argument.
        dialog.setMessage(String.format(langUtils.getStringResourceByName("title_collection_delete_ask"), collection.getName()));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, langUtils.getStringResourceByName("title_ask_for_delete_yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Deletion starts only after the user confirms; the negative button only closes
                // the dialog.
                deleteCollection(collection);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, langUtils.getStringResourceByName("title_ask_for_delete_no"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteCollection(final UserCollection collection) {
        progressCollection.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread; on success the events posted next reload the list
                    // and show the success toast.
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteUserCollection(collection.getId());
                    // The list is reloaded by this fragment's own subscriber.
                    EventBusUtils.post(new OnDeletedCollectionEvent());
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_collection_delete_success", CuteToast.SUCCESS));
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                } finally {
                    // Runs on success and failure alike; after success, the reload from the posted
                    // event may show the spinner again.
                    activity.runOnUiThread(() -> progressCollection.setVisibility(View.GONE));
                }
            }
        }).start();
    }

    /**
     * Loads the signed-in user's collections, newest first, unless they are already loaded and no
     * refresh is forced. Signed out, the list is emptied.
     */
    private void fetchCollections(boolean forceRefresh) {
        // Signed out, no request is made: the list is emptied and the sign-in text is shown.
        if (!UserService.getInstance().isSignedIn()) {
            collectionList.clear();
            showCollections();
            return;
        }
        // Already loaded and not forced, e.g. returning to the tab with three collections held,
        // the held list is shown without a request.
        if (!forceRefresh && !collectionList.isEmpty()) {
            showCollections();
            return;
        }
        progressCollection.setVisibility(View.VISIBLE);
        // Read on the main thread before the worker starts, so the request uses the user signed in
        // at the time of the call.
        final String userId = UserService.getInstance().getCurrentUser().getId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Page<UserCollection> page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                            .searchMyUserCollection(userId, Const.MAX_USER_COLLECTION_SIZE_FOR_UPDATE);
                    // The adapter reads this list, so it is changed only on the main thread.
                    activity.runOnUiThread(() -> {
                        collectionList.clear();
                        collectionList.addAll(page.getRows());
                        showCollections();
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                } finally {
                    // Runs after success or failure; on failure the list keeps its previous
                    // contents.
                    activity.runOnUiThread(() -> progressCollection.setVisibility(View.GONE));
                }
            }
        }).start();
    }

    private void showCollections() {
        boolean signedIn = UserService.getInstance().isSignedIn();
        // The add button shows only while signed in, since creating a collection needs a user.
        layoutAddCollection.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (!signedIn || collectionList.isEmpty()) {
            txtNoCollection.setText(signedIn ? R.string.title_collection_empty : R.string.title_collection_signin_require);
            txtNoCollection.setVisibility(View.VISIBLE);
            recyclerViewCollection.setVisibility(View.GONE);
        } else {
            txtNoCollection.setVisibility(View.GONE);
            recyclerViewCollection.setVisibility(View.VISIBLE);
        }
        // Passes the same static list again, then redraws every row.
        collectionAdapter.setDataList(collectionList);
        collectionAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the collections and quotations the signed-in user favourited, newest favourite first,
     * unless they are already loaded and no refresh is forced. The favourite records hold only the
     * ids, so the collections and quotations are fetched by id, ten at a time as the favourite
     * books are. Signed out, the lists are emptied.
     */
    private void fetchFavourites(boolean forceRefresh) {
        if (!UserService.getInstance().isSignedIn()) {
            favouriteCollectionList.clear();
            favouriteQuotationsList.clear();
            showFavourites();
            return;
        }
        // A fetch runs only when both lists are empty or a refresh is forced, e.g. with no
        // favourite collections but two quotations the held lists are reused.
        if (!forceRefresh && !(favouriteCollectionList.isEmpty() && favouriteQuotationsList.isEmpty())) {
            showFavourites();
            return;
        }
        progressFavourite.setVisibility(View.VISIBLE);
        final String userId = UserService.getInstance().getCurrentUser().getId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    List<String> collectionIds = new ArrayList<>();
                    // Only the first page, up to PAGE_SIZE_1000 favourites, is read; the order of
                    // these ids fixes the display order.
                    for (UserFavouriteCollection favourite : service.searchFavouriteCollection(null, userId, 1, Const.PAGE_SIZE_1000, null).getRows()) {
                        collectionIds.add(favourite.getCollectionId());
                    }
                    List<String> quotationsIds = new ArrayList<>();
                    for (UserFavouriteQuotations favourite : service.searchFavouriteQuotations(null, userId, 1, Const.PAGE_SIZE_1000, null).getRows()) {
                        quotationsIds.add(favourite.getQuotationsId());
                    }
                    List<UserCollection> collections = new ArrayList<>();
                    // Split into chunks of PAGE_SIZE_10, e.g. 23 ids give chunks of 10, 10 and 3,
                    // so three getCollections calls.
                    for (List<String> ids : ListUtils.partition(collectionIds, Const.PAGE_SIZE_10)) {
                        collections.addAll(service.getCollections(ids));
                    }
                    // Sorting by each id's position in the favourite list puts the results of the
                    // separate chunk requests back into favourite order.
                    collections.sort(Comparator.comparingInt(c -> collectionIds.indexOf(c.getId())));
                    List<Quotations> quotations = new ArrayList<>();
                    for (List<String> ids : ListUtils.partition(quotationsIds, Const.PAGE_SIZE_10)) {
                        quotations.addAll(service.getQuotations(ids));
                    }
                    quotations.sort(Comparator.comparingInt(q -> quotationsIds.indexOf(q.getId())));
                    // Both lists are replaced in one main-thread step, then the open page is
                    // redrawn.
                    activity.runOnUiThread(() -> {
                        favouriteCollectionList.clear();
                        favouriteCollectionList.addAll(collections);
                        favouriteQuotationsList.clear();
                        favouriteQuotationsList.addAll(quotations);
                        showFavourites();
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                } finally {
                    // Runs after success or failure; on failure both lists keep their previous
                    // contents.
                    activity.runOnUiThread(() -> progressFavourite.setVisibility(View.GONE));
                }
            }
        }).start();
    }

    /**
     * Shows the list of the open favourite page, or the empty text (signed out: the sign-in text).
     */
    private void showFavourites() {
        boolean signedIn = UserService.getInstance().isSignedIn();
        // The open page decides which list counts, e.g. on the quotations page an empty quotation
        // list shows the empty text even when collections exist.
        boolean quotations = lastTab == TAB_FAVOURITE_QUOTATIONS;
        boolean empty = !signedIn || (quotations ? favouriteQuotationsList.isEmpty() : favouriteCollectionList.isEmpty());
        txtNoFavourite.setText(signedIn ? R.string.title_favourite_empty : R.string.title_collection_signin_require);
        txtNoFavourite.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerViewFavouriteCollection.setVisibility(!empty && !quotations ? View.VISIBLE : View.GONE);
        recyclerViewFavouriteQuotations.setVisibility(!empty && quotations ? View.VISIBLE : View.GONE);
        // Both adapters are notified because a fetch replaces both lists at once.
        favouriteCollectionAdapter.notifyDataSetChanged();
        favouriteQuotationsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sign-in or sign-out while this tab was stopped reached no bus handler.
        if (!Objects.equals(FirebaseAuth.getInstance().getUid(), listUserId)) {
            // Forced, so the lists of the previous user are never reused.
            fetchLists(true);
        }
        try {
            setBookCoverAlpha(0.15f);
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCreatedCollectionEvent event) {
        // Any change to the user's collections is followed by a forced reload of My collections.
        fetchCollections(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateCollectionEvent event) {
        // CollectionNameDialog posts this event after a rename.
        fetchCollections(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnDeletedCollectionEvent event) {
        fetchCollections(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncFavouriteCollectionStatusRealtimeEvent event) {
        // A change in favourite status reloads both favourite lists together, since
        // fetchFavourites always fetches them as a pair.
        fetchFavourites(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSyncFavouriteQuotationStatusRealtimeEvent event) {
        fetchFavourites(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLoginSuccessEvent event) {
        // Reloads both lists for the new uid, then posts OnUpdateBookShelfStatusEvent to its
        // subscribers.
        fetchLists(true);
        EventBusUtils.post(new OnUpdateBookShelfStatusEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLogoutSuccessEvent event) {
        // Now signed out, fetchLists records a null uid and both fetches empty their lists and
        // show the sign-in text.
        fetchLists(true);
    }

    @Override
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which hides the recreated fragment again when this is true.
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }
}
