/*
 * Reads what to relate to from the intent extras, then builds a titled screen whose two tabs come
 * from a PagerAdapter given the related type and ids. A filter bar appears only for types that
 * BookRelatedExt.calcType supports. It opens CategoryFilterDialog and shows how many categories
 * the shared selection holds for that filter type. onFilterApply refreshes that count, and ads are
 * set up the same way as on other screens.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.mango.model.Category;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.model.TopTypeEnum;
import com.nortazo.mango.model.categoryfilter.CategoryFilterType;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.ui.activity.bookrelated.BookRelatedExt;
import com.nortazo.mango.ui.activity.bookrelated.CategoryFilterDialog;
import com.nortazo.mango.ui.activity.bookrelated.CategoryFilterDismissListener;
import com.nortazo.mango.ui.activity.bookrelated.page.PagerAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Books related to an author, a category, a book type or a language, in two tabs: newest and most
 * liked. Extras: "relatedType" (RelatedTypeEnum name), "relatedId" (JSON list of ids or book-type
 * names), "relatedNote" (title), "relatedPrefixEnable" (prefix the title with "Author:"/"Genre:",
 * default true) and "topType" (open on the most-liked tab). Book-type and language lists can be
 * narrowed with the category filter dialog; the tabs reload on OnApplyCategoryFilterEvent.
 */
public class BookRelatedActivity extends NoInternetBarActivity implements CategoryFilterDismissListener {

    private Activity activity;
    private RelatedTypeEnum relatedType;
    /**
     * Stays an empty list when the extra is missing or its JSON parses to null. It is passed to
     * PagerAdapter and calcType.
     */
    private List<String> relatedIds = new ArrayList<>();
    private String relatedNote;
    private boolean relatedPrefixEnable = true;
    private String topType;
    /**
     * Stays UNSUPPORT until initFilter computes it. It is also the key into CategoryFilterDialog's
     * static selection map.
     */
    private CategoryFilterType filterType = CategoryFilterType.UNSUPPORT;

    private TextView txtTitle;
    private TextView txtFilter;
    private LinearLayout layoutFilter;
    private ViewPager2 viewPager;
    private PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_book_related);
        activity = this;

        Bundle extras = getIntent().getExtras();
        // Enum.valueOf throws on a missing or unknown name, so relatedType is a required extra.
        // Missing extras also fail here.
        relatedType = RelatedTypeEnum.valueOf(extras.getString("relatedType"));
        if (extras.containsKey("relatedId")) {
            List<String> ids = JsonUtils.jsonToObject(extras.getString("relatedId"), new TypeToken<List<String>>() {
            });
            if (ids != null) {
                relatedIds = ids;
            }
        }
        relatedNote = extras.getString("relatedNote", "");
        relatedPrefixEnable = extras.getBoolean("relatedPrefixEnable", true);
        // May be null. initTab compares it with the constant first, so null simply opens the first
        // tab.
        topType = extras.getString("topType");

        init(activity);
    }

    private void init(Activity activity) {
        loadAds(activity);

        txtTitle = activity.findViewById(R.id.txtTitle);
        txtTitle.setText(buildTitle());

        FloatingActionButton btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                finish();
            }
        });

        initTab(activity);
        initFilter(activity);
        doOnChangeHomeCover();
    }

    /**
     * "Author: name" for an author, "Genre: name" for a category, otherwise the note alone; no
     * prefix at all when relatedPrefixEnable is false.
     */
    private String buildTitle() {
        // Example: CATEGORY with the note "Drama" gives the genre label, then ": Drama". A
        // book-type or language list returns the note alone.
        String title = relatedNote == null ? "" : relatedNote;
        if (!relatedPrefixEnable) {
            return title;
        }
        String prefixName = null;
        if (RelatedTypeEnum.AUTHOR == relatedType) {
            prefixName = "title_tab_author";
        } else if (RelatedTypeEnum.CATEGORY == relatedType) {
            prefixName = "title_tab_genre";
        }
        if (prefixName == null) {
            return title;
        }
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(prefixName) + ": " + title;
    }

    private void initTab(Activity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        viewPager = activity.findViewById(R.id.fragmentContainer);
        // The adapter receives the type and ids fixed at creation. The tab titles come from its
        // getTitle.
        pagerAdapter = new PagerAdapter(activity, relatedType, relatedIds);
        viewPager.setAdapter(pagerAdapter);
        // Both tabs stay alive, so a filter change reloads both.
        viewPager.setOffscreenPageLimit(1);
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(pagerAdapter.getTitle(position));
            }
        }).attach();

        // "See all" of a ranked home section opens on the most-liked tab.
        if (TopTypeEnum.star.name().equals(topType)) {
            // Jumps to the second tab without the smooth-scroll animation.
            viewPager.setCurrentItem(1, false);
        }
    }

    private void initFilter(Activity activity) {
        layoutFilter = activity.findViewById(R.id.layoutFilter);
        txtFilter = activity.findViewById(R.id.txtFilter);
        // Decides from the type and ids whether a filter applies. UNSUPPORT hides the bar and
        // leaves the click listener unset.
        filterType = BookRelatedExt.calcType(relatedType, relatedIds);
        if (CategoryFilterType.UNSUPPORT == filterType) {
            layoutFilter.setVisibility(View.GONE);
            return;
        }
        layoutFilter.setVisibility(View.VISIBLE);
        layoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                try {
                    // The activity is passed along with the computed filterType, and the second
                    // argument is null.
                    CategoryFilterDialog dialog = new CategoryFilterDialog(activity, null, filterType);
                    dialog.show(getSupportFragmentManager(), "categoryFilterDialog");
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });
        showFilterCount();
    }

    /**
     * Shows how many categories the applied filter holds, e.g. "Filter (3)".
     */
    private void showFilterCount() {
        String label = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("lbl_filter");
        // The map is static on CategoryFilterDialog, so the selection for a filter type is shared
        // by every screen that uses that type.
        List<Category> selected = CategoryFilterDialog.selectedDataListByType.get(filterType);
        if (CollectionUtils.isEmpty(selected)) {
            txtFilter.setText(label);
        } else {
            // Example: three selected categories give the filter label, then " (3)". An empty or
            // missing selection shows the label alone.
            txtFilter.setText(String.format("%s (%d)", label, selected.size()));
        }
    }

    @Override
    public void onFilterApply() {
        try {
            // Only the count label is refreshed here.
            showFilterCount();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void loadAds(Activity activity) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (!SubscriptionPlanService.hasRegistered()) {
            FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(activity, adViewContainer, R.string.mango_book_related_bottom).setup();
        } else {
            LinearLayout adViewContainer = activity.findViewById(R.id.layoutAdViewContainerBottom);
            adViewContainer.setVisibility(View.GONE);
        }
    }
}
