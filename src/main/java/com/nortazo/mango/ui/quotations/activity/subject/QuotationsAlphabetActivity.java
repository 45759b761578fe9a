/*
 * Shows the alphabet letters of one quotation category as a grid of cells, loaded once on a
 * background thread from a local cache or, when nothing is cached, from a remote search. onCreate
 * reads the extras, and init wires the views, ads, adapter and title. Each onResume calls
 * fetchDataList, which does nothing once dataList holds rows. The worker thread hands its rows to
 * the main thread, which fills dataList there and calls showResult to switch between the grid and
 * the no-data text. The inner adapter reads the activity's dataList directly, and a tap goes
 * through openLetter.
 */
package com.nortazo.mango.ui.quotations.activity.subject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.QuotationsAlphabet;
import com.nortazo.mango.service.BookCacheService;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Alphabetical index of quotation subjects. Each letter opens QuotationsSubjectActivity with the
 * same parentId and categoryType plus that letter as "alphabet". Shares the subject screen layout.
 */
public class QuotationsAlphabetActivity extends NoInternetBarActivity {

    /**
     * Set to this in onCreate so the worker thread and click listeners can call runOnUiThread and
     * startActivity on it.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    private AlphabetAdapter adapter;
    private ProgressBar progressSearchResult;
    private ProgressBar progressLoadMore;
    private AlertDialog progressDialog;
    private LinearLayout layoutSearchResult;
    private TextView txtNoData;
    private FloatingActionButton btnClose;
    private TextView txtTitle;

    /**
     * Read by the adapter and only changed inside runOnUiThread blocks. Whether it is empty also
     * decides whether fetchDataList loads anything.
     */
    private List<QuotationsAlphabet> dataList = new ArrayList<>();
    /**
     * These three fields keep the empty string when their key is missing from the extras;
     * openLetter forwards them and relatedNote becomes the title.
     */
    private String parentId = "";
    private String categoryType = "";
    private String relatedNote = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_quotation_subject);
        activity = this;

        // getExtras() is used without a null check, so callers must start this screen with a
        // Bundle, even an empty one.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("parentId")) {
            parentId = extras.getString("parentId");
        }
        if (extras.containsKey("categoryType")) {
            categoryType = extras.getString("categoryType");
        }
        if (extras.containsKey("relatedNote")) {
            relatedNote = extras.getString("relatedNote");
        }
        // Runs after the extras are read because init sets the title from relatedNote.
        init(activity);
    }

    private void init(Activity activity) {
        loadAds(activity);
        progressSearchResult = activity.findViewById(R.id.progressSearchResult);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
        txtNoData = activity.findViewById(R.id.txtNoData);
        btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);
        layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);

        recyclerView = activity.findViewById(R.id.dataRecyclerView);
        // Letters are short, so the grid is wider than the subject grid: 8 columns on tablets, 4 otherwise.
        int spanCount = getResources().getBoolean(R.bool.isTablet) ? 8 : 4;
        recyclerView.setLayoutManager(new NoCrashGridLayoutManager(activity, spanCount));
        adapter = new AlphabetAdapter();
        recyclerView.setAdapter(adapter);

        // The list is still empty here, and false leaves txtNoData alone, so the no-data text does
        // not appear before the load has finished.
        showResult(false);
        txtTitle.setText(relatedNote);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        doOnChangeHomeCover();
    }

    /**
     * isShowNoData controls only txtNoData: with false, just the result panel is toggled. The
     * non-empty branch calls notifyDataSetChanged because addDataItem changes dataList in place
     * without notifying.
     */
    private void showResult(boolean isShowNoData) {
        if (CollectionUtils.isEmpty(dataList)) {
            layoutSearchResult.setVisibility(View.GONE);
            if (isShowNoData) {
                txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.notifyDataSetChanged();
            layoutSearchResult.setVisibility(View.VISIBLE);
            if (isShowNoData) {
                txtNoData.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, the first one included. The empty-list guard makes later calls
        // no-ops after a successful load, while an empty result lets the next resume try again.
        fetchDataList();
    }

    /**
     * Loads the whole alphabet once (cached for Const.SEVEN_DAY); later resumes keep the list.
     */
    private void fetchDataList() {
        if (!CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // A new dialog is created for each fetch, and the finally block dismisses it whichever way
        // the thread ends.
        progressDialog = new MySpotsDialog(activity, R.style.Custom);
        progressSearchResult.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // A null active network counts as offline. The error dialog is posted to the
                    // UI thread, and the finally block still runs after the return and hides the
                    // spinner.
                    if (getNetwork(activity) == null) {
                        progressDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppDialog.showDialog(activity, "title_error_no_internet");
                            }
                        });
                        return;
                    }

                    // The key is fixed and includes neither parentId nor categoryType, so every
                    // category opened from here shares one cached alphabet.
                    String cacheKey = "LAST_DATA_DANH_NGON_ALPHABET";
                    Page<QuotationsAlphabet> items = BookCacheService.getInstance()
                            .loadCacheData(activity, cacheKey, Const.SEVEN_DAY, new TypeToken<List<QuotationsAlphabet>>() {
                            });
                    // A null cache result triggers the remote fetch: page 1 with page size
                    // Const.PAGE_SIZE_1000 and a null filter. Only its rows are written back under
                    // the same key, so the next load within Const.SEVEN_DAY can skip the network.
                    if (items == null) {
                        items = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchQuotationsAlphabet(1, Const.PAGE_SIZE_1000, null);
                        BookCacheService.getInstance().saveCacheData(activity, cacheKey, items.getRows());
                    }

                    // Copied to a final local for the Runnable. addDataItem drops null, nameless
                    // and duplicate entries, so the grid can have fewer cells than rows.
                    final List<QuotationsAlphabet> rows = items.getRows();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            for (QuotationsAlphabet row : rows) {
                                addDataItem(row);
                            }
                            showResult(true);
                            progressSearchResult.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showResult(true);
                        }
                    });
                } finally {
                    progressDialog.dismiss();
                    hideProgressBar(progressSearchResult);
                }
            }
        }.start();
    }

    /**
     * Letters are unique by name, so a repeated letter is skipped.
     */
    private void addDataItem(QuotationsAlphabet item) {
        if (item == null || item.getName() == null) {
            return;
        }
        // A linear scan with a case-sensitive equals, so "a" and "A" both stay. Adding n letters
        // costs up to n(n-1)/2 comparisons, for example 325 for 26 distinct letters.
        for (QuotationsAlphabet e : dataList) {
            if (item.getName().equals(e.getName())) {
                return;
            }
        }
        dataList.add(item);
    }

    /**
     * Returns null when the device has no active network; fetchDataList takes that as offline.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Safe to call from any thread because it posts the change to the UI thread. An exception from
     * posting is swallowed.
     */
    private void hideProgressBar(ProgressBar p) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    p.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Three outcomes. If the version filter matches, nothing is set up and the ad layout is left
     * as inflated. An unregistered user gets a banner in the bottom container. A registered user
     * gets the bottom ad layout hidden.
     */
    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adContainerView = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(activity, adContainerView, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Example: relatedNote "Love" and the letter "B" open the subject screen with alphabet "B" and
     * the title "Love: B". parentId and categoryType pass through unchanged.
     */
    private void openLetter(QuotationsAlphabet alphabet) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("parentId", parentId);
            bundle.putString("categoryType", categoryType);
            bundle.putString("alphabet", alphabet.getName());
            bundle.putString("relatedNote", relatedNote + ": " + alphabet.getName());
            Intent intent = new Intent(activity, QuotationsSubjectActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * An inner class, so it shares dataList and openLetter with the activity and keeps no copy of
     * the list. Every change to dataList needs a notify, which showResult performs.
     */
    private class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.AlphabetViewHolder> {

        @NonNull
        @Override
        public AlphabetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_grid_item, parent, false);
            return new AlphabetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AlphabetViewHolder holder, int position) {
            // Captured as final, so the listener opens the letter bound at this moment even after
            // the holder is reused for another position.
            final QuotationsAlphabet alphabet = dataList.get(position);
            holder.txtName.setText(alphabet.getName());
            holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    openLetter(alphabet);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class AlphabetViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutCatName;
            TextView txtName;

            AlphabetViewHolder(View itemView) {
                super(itemView);
                layoutCatName = itemView.findViewById(R.id.layoutCatName);
                txtName = itemView.findViewById(R.id.txtName);
            }
        }
    }
}
