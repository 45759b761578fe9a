/*
 * Bottom sheet opened from MainActivity that sends the user elsewhere and then closes itself. Home
 * child tabs are reached by posting an event on the event bus, while category groups and
 * collections are reached by starting new activities. Every path goes through the MainActivity
 * given to the constructor, so an instance recreated through the no-argument constructor dismisses
 * itself at once. Collections load on a background thread, are cached for an hour and are copied
 * into the list that the inner adapter reads, on the UI thread. The progress bar is hidden whether
 * that load succeeds, fails or finds no network.
 */
package com.nortazo.mango.ui.home.all;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.BookCollectionActivity;
import com.nortazo.mango.CategoryGroupActivity;
import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Collection;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.event.OnNavHomeTabEvent;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.ui.home.HomeFragment;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Home "more" sheet: shortcuts to the home genre and literature tabs, to two category groups
 * (textbooks, ghost stories) and to the editorial book collections.
 */
public class ShowMoreMenuBottomDialog extends BaseBottomSheetDialogFragment {

    /**
     * Set only by the one-argument constructor. It stays null when the framework recreates the
     * sheet through the no-argument constructor, which onCreateView checks before calling init.
     */
    private MainActivity mainActivity;
    /**
     * Backing list of the inner adapter. It is changed only on the UI thread, where it is cleared
     * and refilled as a whole.
     */
    private List<Collection> dataListCollection = new ArrayList<>();
    private CollectionAdapter collectionAdapter;
    private LinearLayout layoutCollection;
    private ProgressBar progressCollection;

    /**
     * Needed so the framework can recreate the fragment. An instance built this way has no
     * activity and closes itself in onCreateView.
     */
    public ShowMoreMenuBottomDialog() {
    }

    public ShowMoreMenuBottomDialog(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with the sheet's theme overlay; it takes effect only because it is set in
        // onCreate, before the dialog is built.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_show_more_menu, container, false);
        if (mainActivity == null) {
            // Recreated by the system without its activity: nothing to navigate from.
            dismiss();
            return root;
        }
        init(root);
        return root;
    }

    private void init(View root) {
        root.findViewById(R.id.layoutClose).setOnClickListener(v -> {
            AlphaAnimationUtils.start(v);
            dismiss();
        });

        // Each row plays the tap animation, then navigates. The first three rows select a child
        // tab of the home screen, and the last two open a category group from a fixed list of
        // category ids.
        root.findViewById(R.id.layoutNavTheLoai).setOnClickListener(v -> openHomeTab(v, HomeFragment.TAB_CATEGORY));
        root.findViewById(R.id.layoutNavVhtn).setOnClickListener(v -> openHomeTab(v, HomeFragment.TAB_VHTN));
        root.findViewById(R.id.layoutNavVhnn).setOnClickListener(v -> openHomeTab(v, HomeFragment.TAB_VHNN));
        root.findViewById(R.id.layoutNavSgk).setOnClickListener(v -> openCategoryGroup(v, AllFragment.CATEGORY_SGK, "title_nav_textbook"));
        root.findViewById(R.id.layoutNavTruyenMa).setOnClickListener(v -> openCategoryGroup(v, AllFragment.CATEGORY_TRUYENMA, "title_nav_ghost_story"));

        layoutCollection = root.findViewById(R.id.layoutCollection);
        progressCollection = root.findViewById(R.id.progressCollection);
        RecyclerView recyclerViewCollection = root.findViewById(R.id.recyclerViewCollection);
        // Two-column grid of collection names.
        recyclerViewCollection.setLayoutManager(new NoCrashGridLayoutManager(mainActivity, 2));
        collectionAdapter = new CollectionAdapter();
        recyclerViewCollection.setAdapter(collectionAdapter);
        // Runs last, after layoutCollection, progressCollection and the adapter are assigned,
        // because the background thread touches all three when it finishes.
        fetchCollections();
    }

    /**
     * Selects the home bottom tab, then (through MainActivity) the given child tab.
     */
    private void openHomeTab(View v, int childTabIdx) {
        AlphaAnimationUtils.start(v);
        try {
            // getMenuByItemId returns an Optional. When the home item is missing, no event is
            // posted, but the sheet still closes.
            MenuItem homeMenuItem = mainActivity.getMenuByItemId(R.id.navigation_home).orElse(null);
            if (homeMenuItem != null) {
                // The event carries both the bottom menu item and the child tab index, so its
                // handler can switch to home first and then to the child tab.
                EventBusUtils.post(new OnNavHomeTabEvent(homeMenuItem, childTabIdx));
            }
            dismiss();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void openCategoryGroup(View v, List<String> categoryIds, String titleName) {
        AlphaAnimationUtils.start(v);
        try {
            Bundle bundle = new Bundle();
            // The ids travel as one JSON array string. The note is the localized title looked up
            // by resource name, e.g. "title_nav_textbook", through
            // MainActivity.mainActivityInstance rather than the mainActivity field.
            bundle.putString("relatedIds", JsonUtils.objectToJson(categoryIds));
            bundle.putString("relatedNote", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titleName));
            Intent intent = new Intent(mainActivity, CategoryGroupActivity.class);
            intent.putExtras(bundle);
            mainActivity.startActivity(intent);
            dismiss();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void openCollection(Collection collection) {
        try {
            Bundle bundle = new Bundle();
            // The whole collection is passed as JSON, with its name as the screen note.
            bundle.putString("collection", JsonUtils.objectToJson(collection));
            bundle.putString("relatedNote", collection.getName());
            Intent intent = new Intent(mainActivity, BookCollectionActivity.class);
            intent.putExtras(bundle);
            mainActivity.startActivity(intent);
            dismiss();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Editorial collections from the "LAST_DATA_COLLECTION" cache (Const._1_HOUR) or the first
     * page of the collection search. The section stays hidden when there are none or offline.
     */
    private void fetchCollections() {
        // Shown on the UI thread before the worker starts. The finally block hides it again on
        // every path, including the early return when offline.
        progressCollection.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // With no active network the worker returns before reading the cache, so the
                    // collection section keeps whatever visibility it already had.
                    if (cm.getActiveNetworkInfo() == null) {
                        return;
                    }
                    // A null page means there is no cache entry under this key within the last
                    // hour; otherwise the cached rows come back wrapped in a page.
                    Page<Collection> page = BookCacheService.getInstance().loadCacheData(mainActivity, "LAST_DATA_COLLECTION",
                            Const._1_HOUR, new TypeToken<List<Collection>>() {
                            });
                    if (page == null) {
                        // Asks for page 1 with 20 rows and no cursor. Only the rows are cached, so
                        // a second opening within the hour skips the server.
                        page = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).searchCollection(1, Const.PAGE_SIZE_20, null);
                        BookCacheService.getInstance().saveCacheData(mainActivity, "LAST_DATA_COLLECTION", page.getRows());
                    }
                    final List<Collection> rows = page.getRows();
                    // The list and the adapter are touched only on the UI thread. The section is
                    // shown only when at least one collection arrived, e.g. zero rows set it to
                    // GONE.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataListCollection.clear();
                            if (rows != null) {
                                dataListCollection.addAll(rows);
                            }
                            collectionAdapter.notifyDataSetChanged();
                            layoutCollection.setVisibility(CollectionUtils.isEmpty(dataListCollection) ? View.GONE : View.VISIBLE);
                        }
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    // Posted after the success runnable, so the list update runs before the
                    // progress bar is hidden.
                    mainActivity.runOnUiThread(() -> progressCollection.setVisibility(View.GONE));
                }
            }
        }).start();
    }

    /**
     * Reads dataListCollection of the enclosing sheet directly, so it keeps no list of its own. A
     * tap opens the collection and closes the sheet.
     */
    private class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> {

        @NonNull
        @Override
        public CollectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_grid_item, parent, false);
            return new CollectionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CollectionViewHolder holder, int position) {
            final Collection collection = dataListCollection.get(position);
            // Empty text on a null name, so a reused cell does not show the name it had before.
            holder.txtName.setText(collection.getName() != null ? collection.getName() : "");
            // The listener captures this position's collection and is replaced on every bind.
            holder.layoutCatName.setOnClickListener(v -> {
                AlphaAnimationUtils.start(v);
                openCollection(collection);
            });
        }

        @Override
        public int getItemCount() {
            return dataListCollection.size();
        }

        class CollectionViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutCatName;
            TextView txtName;

            CollectionViewHolder(View itemView) {
                super(itemView);
                layoutCatName = itemView.findViewById(R.id.layoutCatName);
                txtName = itemView.findViewById(R.id.txtName);
            }
        }
    }
}
