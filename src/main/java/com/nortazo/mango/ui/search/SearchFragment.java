/*
 * Runs the search screen: a search box with throttled, cached auto-complete, voice input, a set of
 * tabs with result pages, and a filter panel for match mode, book type, language and sort order.
 * Typing, submitting, voice results, filter changes and tab switches all end in a SearchEvent on
 * the event bus, which carries the keyword, every filter value and the current tab. The keyword,
 * the filters, the open tab and the panel state are static fields, so they outlive the view and
 * any new instance of this fragment. Suggestions are looked up on a worker thread and handed back
 * to the main thread through Handler posts. Bus events can open a keyword, or report keywords to
 * save remotely on background threads.
 */
package com.nortazo.mango.ui.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SearchView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.KeywordSuggestion;
import com.nortazo.mango.model.KeywordTypeEnum;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.SearchBookLang;
import com.nortazo.mango.model.SearchBookTypeMode;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.SearchSortType;
import com.nortazo.mango.model.ads.CollapsibleType;
import com.nortazo.mango.model.event.OnClearSearchKeywordEvent;
import com.nortazo.mango.model.event.OnOpenSearchKeywordEvent;
import com.nortazo.mango.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.mango.model.event.OnSaveSearchKeywordFailedEvent;
import com.nortazo.mango.model.event.SearchEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.HomeSettingService;
import com.nortazo.mango.service.IFirebaseRealtimeKeywordService;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.RealtimeKeywordServiceFactory;
import com.nortazo.mango.service.RealtimeSuggestionServiceFactory;
import com.nortazo.mango.service.SubscriptionPlanService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.IHiddenFragment;
import com.nortazo.mango.ui.common.NoInternetFragment;
import com.nortazo.mango.ui.search.page.PagerAdapter;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.BannerAdsInstance;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.Normalizer;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tooltip.OnDismissListener;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends NoInternetFragment implements IHiddenFragment {
    /**
     * Created lazily by getInstance and then reused, so every caller of getInstance gets the same
     * fragment object.
     */
    private static SearchFragment INSTANCE = null;
    private PagerAdapter pagerAdapter;
    /**
     * Last text seen in the search box. Filter handlers, tab switches and onResume reuse it, so it
     * must follow every text change.
     */
    private static String keyword;
    /**
     * Index of the selected tab. It decides which filter groups are shown, how tall the panel is
     * and which keyword type is used for suggestions.
     */
    private static int lastTab = 0;
    private static SearchMode searchMode = SearchMode.ALMOST;
    private static SearchBookTypeMode searchBookTypeMode = SearchBookTypeMode.ALL;
    private static SearchBookLang searchLang = SearchBookLang.ALL;
    private static SearchSortType searchSortType = SearchSortType.BY_FAVOURITE;
    /**
     * True while the filter panel is collapsed. Being static, the panel reopens in the same state
     * when the view is rebuilt.
     */
    private static boolean hideFilter = true;
    private SearchViewModel viewModel;
    private View root;
    private Activity activity;
    private boolean isHidden = true;
    private Gson gson = new Gson();
    /**
     * Backs the suggestion dropdown. It is cleared on the main thread before a lookup and filled
     * through a main-looper post afterwards, so the adapter rebuild always reads it on the main
     * thread.
     */
    private List<KeywordSuggestion> suggestionsArray = new ArrayList<>();
    // throttles auto-complete requests while typing
    private AtomicLong lastPressKeyword = new AtomicLong(0);
    /**
     * Set with getAndSet so that only one suggestion lookup runs at a time. While it is true,
     * further text changes start no lookup, and every exit path of a lookup sets it back to false.
     */
    private AtomicBoolean lockSuggestion = new AtomicBoolean(false);
    private static final String DEFAULT = "default";
    /**
     * CursorAdapter requires an "_id" column, so the suggestion cursor gets one next to the term
     * column.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TERM = "term";
    private AlertDialog progressDialog;

    /**
     * Registered in setupVoice while the view is created, then used by displaySpeechRecognizer to
     * start speech recognition.
     */
    private ActivityResultLauncher<Intent> voiceActivityResultLauncher;

    /**
     * Returns the shared instance and resets its cached cover URL on every call, even when the
     * instance already existed.
     */
    public static SearchFragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SearchFragment();
        }
        INSTANCE.cleanCacheCover();
        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false);
            if (isHidden) {
                getParentFragmentManager().beginTransaction().hide(this).commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view model is scoped to this fragment, so it survives configuration changes while
        // the fragment does.
        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
        root = inflater.inflate(R.layout.fragment_search, container, false);
        // The activity must be stored before init runs, because loadAds passes it to the banner.
        activity = getActivity();
        init(root);
        return root;
    }

    /**
     * Order matters here. searchView must be assigned before its listeners and before anything
     * calls clearFocus. The voice launcher is registered while the view is created, and the
     * initial setChecked calls in the filter setup happen before the listeners are attached, so
     * setup itself triggers no search.
     */
    private void init(View root) {
        loadAds(root);
        searchView = (SearchView) root.findViewById(R.id.searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String query) {
            // On submit, the keyword is stored and a SearchEvent is posted with all current filter
            // values and the current tab.
            try {
                keyword = query;
                EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
              // Returning false leaves SearchView to run its own default submit handling after the
              // event is posted.
              return false;
          }

          @Override
          public boolean onQueryTextChange(String newText) {
            keyword = newText;
            // Blank text clears the results of the current tab and empties the dropdown by
            // rebuilding the adapter from the emptied list.
            if (StringUtils.isBlank(newText)) {
                EventBusUtils.post(new OnClearSearchKeywordEvent(lastTab));
                suggestionsArray.clear();
                showSuggestionResult();
            } else if (newText.length() >= Const.SEARCH_AUTO_COMPLETE_MIN_LENGHT) {
                // Throttle: a lookup starts only if none has finished yet, or if the minimum
                // interval has passed since the last one finished. The timestamp is set when a
                // lookup completes, not on each key press. For example, with a 500 ms interval and
                // a lookup finished at t=1000, a change at t=1300 is skipped and one at t=1500
                // runs. A skipped change is not retried; only a later change can start a lookup.
                if (lastPressKeyword.get() == 0 ||
                        (System.currentTimeMillis() - lastPressKeyword.get() >= Const.SEARCH_AUTO_COMPLETE_MIN_PRESS_DURATION_MILLIS)) {
                    showSuggestion(newText);
                }
            }
            return false;
          }
        });
        // registerForActivityResult has to be called before the fragment reaches STARTED, so the
        // launcher is registered here, while the view is being created.
        setupVoice(root);

        initTab(root);
        initVoice(root);
        // init filter
        initFilter(root);

        showResult();

        checkShowTooltip(root);
    }

    private void initTab(View root) {
        tabLayout = (TabLayout) root.findViewById(R.id.tabLayout);
        viewPager = (ViewPager2) root.findViewById(R.id.fragmentContainer);

        pagerAdapter = new PagerAdapter(this);

        viewPager.setAdapter(pagerAdapter);
        // ViewPager2 keeps no saved state of its own. The page to show comes from the static
        // lastTab at the end of this method instead.
        viewPager.setSaveEnabled(false);
        // Keeps up to two pages on each side of the current one alive, so nearby tabs keep their
        // loaded results.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabLayout);

        // Tab titles are taken from the adapter by position, so the tab order always matches the
        // page order.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
          @Override
          public void onConfigureTab(TabLayout.Tab tab, int position) {
            tab.setText(pagerAdapter.getTitle(position));
          }
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // lastTab is updated before the layout and visibility checks, because each of them
                // reads it.
                lastTab = position;
                super.onPageSelected(position);
                resizeLayoutFilter();
                checkShowFilterBookType();
                checkShowFilterBookLang();
                checkShowFilterSort();

                try {
                    // Switching tabs reruns the current keyword on the new tab. With no keyword,
                    // the new tab is only shown.
                    if (!StringUtils.isBlank(keyword)) {
                        EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // Restores the tab that was last selected, even after the view is rebuilt.
        viewPager.setCurrentItem(lastTab);
    }

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    private void initVoice(View root) {
        btnVoice = (ImageView) root.findViewById(R.id.btnVoice);
        btnVoice.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            AlphaAnimationUtils.start(view);

            displaySpeechRecognizer();
          }
        });
    }

    private void initFilter(View root) {
        btnFilter = (ImageView) root.findViewById(R.id.btnFilter);
        layoutFilter = (LinearLayout) root.findViewById(R.id.layoutFilter);

        // The panel's visibility and the button icon both come from hideFilter, so they stay in
        // step. The click handler below flips the flag and reapplies both.
        layoutFilter.setVisibility(hideFilter ? View.GONE : View.VISIBLE);
        btnFilter.setImageResource(hideFilter ? R.drawable.ic_baseline_filter_alt_24 : R.drawable.baseline_expand_less_40);
        resizeLayoutFilter();

        btnFilter.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            AlphaAnimationUtils.start(view);

            hideFilter = !hideFilter;
            layoutFilter.setVisibility(hideFilter ? View.GONE : View.VISIBLE);
            btnFilter.setImageResource(hideFilter ? R.drawable.ic_baseline_filter_alt_24 : R.drawable.baseline_expand_less_40);
          }
        });

        this.btnSearchExact = (RadioButton) root.findViewById(R.id.btnSearchExact);
        this.btnSearchAlmost = (RadioButton) root.findViewById(R.id.btnSearchAlmost);
        btnSearchExact.setChecked(searchMode == SearchMode.PHRASE);
        btnSearchAlmost.setChecked(searchMode == SearchMode.ALMOST);

        // Checking one mode unchecks its partner. The partner's listener then fires with false and
        // works out the same mode, so searchMode stays consistent. setQuery(keyword, true)
        // resubmits the current text so the new mode takes effect. SearchView submits only
        // non-empty text, so with an empty box only the mode changes.
        btnSearchExact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
            searchMode = isChecked ? SearchMode.PHRASE : SearchMode.ALMOST;
            btnSearchExact.setChecked(isChecked);
            btnSearchAlmost.setChecked(!isChecked);

            searchView.setQuery(keyword, true);
            clearFocus();
          }

        });

        // Mirror of the exact-mode listener. Unchecked maps to PHRASE, so whichever button fires,
        // the mode matches the checked button.
        btnSearchAlmost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
            searchMode = isChecked ? SearchMode.ALMOST : SearchMode.PHRASE;
            btnSearchAlmost.setChecked(isChecked);
            btnSearchExact.setChecked(!isChecked);

            searchView.setQuery(keyword, true);
            clearFocus();
          }

        });

        initFilterBookType(root);
        initFilterBookLang(root);
        initFilterSort(root);
    }

    /**
     * Tab 0 shows every filter group, so there the panel gets a fixed height of a third of the
     * screen. For example, a 1920 px screen gives 640 px, truncated to an int. The other tabs show
     * fewer groups, so the panel wraps its content. Errors are logged rather than thrown.
     */
    private void resizeLayoutFilter() {
        try {
            if (lastTab == 0) {
                double height3 = UIUtils.getScreenHeight(activity) * 1.0 / 3;
                int height = (int) height3;
                layoutFilter.getLayoutParams().height = height;
                layoutFilter.requestLayout();
            } else {
                layoutFilter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Seven radio buttons act as one group by hand. Each listener acts only on isChecked, so the
     * unchecks it causes on its peers fire listeners that do nothing. This leaves exactly one
     * button checked and exactly one resubmit of the keyword.
     */
    private void initFilterBookType(View view) {
        View root = view;
        this.btnSearchBookAll = (RadioButton) root.findViewById(R.id.btnSearchBookAll);
        this.btnSearchEbook = (RadioButton) root.findViewById(R.id.btnSearchEbook);
        this.btnSearchSummary = (RadioButton) root.findViewById(R.id.btnSearchSummary);
        this.btnSearchStory = (RadioButton) root.findViewById(R.id.btnSearchStory);
        this.btnSearchAudio = (RadioButton) root.findViewById(R.id.btnSearchAudio);
        this.btnSearchComic = (RadioButton) root.findViewById(R.id.btnSearchComic);
        this.btnSearchPoem = (RadioButton) root.findViewById(R.id.btnSearchPoem);

        btnSearchBookAll.setChecked(searchBookTypeMode == SearchBookTypeMode.ALL);
        btnSearchEbook.setChecked(searchBookTypeMode == SearchBookTypeMode.EBOOK);
        btnSearchSummary.setChecked(searchBookTypeMode == SearchBookTypeMode.SUMMARY);
        btnSearchStory.setChecked(searchBookTypeMode == SearchBookTypeMode.STORY);
        btnSearchAudio.setChecked(searchBookTypeMode == SearchBookTypeMode.AUDIO);
        btnSearchComic.setChecked(searchBookTypeMode == SearchBookTypeMode.COMIC);
        btnSearchPoem.setChecked(searchBookTypeMode == SearchBookTypeMode.POEM);

        btnSearchBookAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
              // Only the newly checked button sets the mode and clears the others. The callbacks
              // that follow from those unchecks see false and skip this block.
              if (isChecked) {
                  searchBookTypeMode = SearchBookTypeMode.ALL;
                  btnSearchBookAll.setChecked(isChecked);
                  btnSearchEbook.setChecked(!isChecked);
                  btnSearchSummary.setChecked(!isChecked);
                  btnSearchStory.setChecked(!isChecked);
                  btnSearchAudio.setChecked(!isChecked);
                  btnSearchComic.setChecked(!isChecked);
                  btnSearchPoem.setChecked(!isChecked);

                  searchView.setQuery(keyword, true);
                  clearFocus();
              }
          }
        });

        btnSearchEbook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.EBOOK;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchSummary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.SUMMARY;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchStory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.STORY;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.AUDIO;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchComic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.COMIC;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(isChecked);
                    btnSearchPoem.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchPoem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchBookTypeMode = SearchBookTypeMode.POEM;
                    btnSearchBookAll.setChecked(!isChecked);
                    btnSearchEbook.setChecked(!isChecked);
                    btnSearchSummary.setChecked(!isChecked);
                    btnSearchStory.setChecked(!isChecked);
                    btnSearchAudio.setChecked(!isChecked);
                    btnSearchComic.setChecked(!isChecked);
                    btnSearchPoem.setChecked(isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        checkShowFilterBookType();
    }

    /**
     * The book-type group applies only to tab 0. The view is looked up again on each call, from
     * the root stored in onCreateView.
     */
    private void checkShowFilterBookType() {
        try {
            View root = this.root;
            layoutFilterBookType = (LinearLayout) root.findViewById(R.id.layoutFilterBookType);
            layoutFilterBookType.setVisibility(lastTab == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Four language buttons made exclusive with the same guarded pattern as the book-type group.
     * Only a check sets searchLang and resubmits the keyword.
     */
    private void initFilterBookLang(View view) {
        View root = view;

        this.btnSearchLangAll = (RadioButton) root.findViewById(R.id.btnSearchLangAll);
        this.btnSearchLangVi = (RadioButton) root.findViewById(R.id.btnSearchLangVi);
        this.btnSearchLangEn = (RadioButton) root.findViewById(R.id.btnSearchLangEn);
        this.btnSearchLangEnVi = (RadioButton) root.findViewById(R.id.btnSearchLangEnVi);

        btnSearchLangAll.setChecked(searchLang == SearchBookLang.ALL);
        btnSearchLangVi.setChecked(searchLang == SearchBookLang.VI);
        btnSearchLangEn.setChecked(searchLang == SearchBookLang.EN);
        btnSearchLangEnVi.setChecked(searchLang == SearchBookLang.EN_VI);

        btnSearchLangAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.ALL;
                    btnSearchLangAll.setChecked(isChecked);
                    btnSearchLangVi.setChecked(!isChecked);
                    btnSearchLangEn.setChecked(!isChecked);
                    btnSearchLangEnVi.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchLangVi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.VI;
                    btnSearchLangAll.setChecked(!isChecked);
                    btnSearchLangVi.setChecked(isChecked);
                    btnSearchLangEn.setChecked(!isChecked);
                    btnSearchLangEnVi.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchLangEn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.EN;
                    btnSearchLangAll.setChecked(!isChecked);
                    btnSearchLangVi.setChecked(!isChecked);
                    btnSearchLangEn.setChecked(isChecked);
                    btnSearchLangEnVi.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchLangEnVi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchLang = SearchBookLang.EN_VI;
                    btnSearchLangAll.setChecked(!isChecked);
                    btnSearchLangVi.setChecked(!isChecked);
                    btnSearchLangEn.setChecked(!isChecked);
                    btnSearchLangEnVi.setChecked(isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        checkShowFilterBookLang();
    }

    /**
     * The language group is shown only on tab 0.
     */
    private void checkShowFilterBookLang() {
        try {
            View root = this.root;
            layoutFilterLang = (LinearLayout) root.findViewById(R.id.layoutFilterLang);
            layoutFilterLang.setVisibility(lastTab == 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private LinearLayout layoutFilter;
    private LinearLayout layoutFilterBookType;
    private LinearLayout layoutFilterLang;
    private LinearLayout layoutFilterSort;
    private ImageView btnFilter;
    private ImageView btnVoice;
    private RadioButton btnSearchBookAll;
    private RadioButton btnSearchEbook;
    private RadioButton btnSearchSummary;
    private RadioButton btnSearchStory;
    private RadioButton btnSearchAudio;
    private RadioButton btnSearchComic;
    private RadioButton btnSearchPoem;

    private RadioButton btnSearchLangAll;
    private RadioButton btnSearchLangVi;
    private RadioButton btnSearchLangEn;
    private RadioButton btnSearchLangEnVi;

    private RadioButton btnSearchExact;
    private RadioButton btnSearchAlmost;

    private RadioButton btnSearchSortByFavourite;
    private RadioButton btnSearchSortByTime;

    /**
     * The two sort buttons use the same exclusive pattern. Only the newly checked one updates
     * searchSortType and resubmits.
     */
    private void initFilterSort(View view) {
        View root = view;

        this.btnSearchSortByFavourite = (RadioButton) root.findViewById(R.id.btnSearchSortByFavourite);
        this.btnSearchSortByTime = (RadioButton) root.findViewById(R.id.btnSearchSortByTime);

        btnSearchSortByFavourite.setChecked(searchSortType == SearchSortType.BY_FAVOURITE);
        btnSearchSortByTime.setChecked(searchSortType == SearchSortType.BY_TIME);

        btnSearchSortByFavourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_FAVOURITE;
                    btnSearchSortByFavourite.setChecked(isChecked);
                    btnSearchSortByTime.setChecked(!isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        btnSearchSortByTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    searchSortType = SearchSortType.BY_TIME;
                    btnSearchSortByFavourite.setChecked(!isChecked);
                    btnSearchSortByTime.setChecked(isChecked);

                    searchView.setQuery(keyword, true);
                    clearFocus();
                }
            }
        });

        checkShowFilterSort();
    }

    private void checkShowFilterSort() {
        try {
            View root = this.root;
            layoutFilterSort = (LinearLayout) root.findViewById(R.id.layoutFilterSort);
            // The sort group is visible on tabs 0 and 4 and hidden on every other tab.
            layoutFilterSort.setVisibility(lastTab == 0 || lastTab == 4 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void showResult() {
    }

    /**
     * Finds SearchView's internal text field through its platform resource id, so that a click on
     * the text area can show the hint tooltip. If the field is not found, the exception is logged
     * and no tooltip is wired.
     */
    private void checkShowTooltip(View root) {
        SearchView searchView;
        try {
            searchView = this.searchView;
            int id = searchView.getContext()
                    .getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            final EditText editText = (EditText) searchView.findViewById(id);
            editText.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  showTooltip(root);
              }
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void showTooltip(View root) {
        LinearLayout layout = (LinearLayout) root.findViewById(R.id.layoutSearchBox);
        // Uses the main activity as the context when it exists, and the application context
        // otherwise.
        Context context = MainActivity.mainActivityInstance != null ? MainActivity.mainActivityInstance : MyApplication.getAppContext();

        int colorToolbar = context.getResources().getColor(R.color.colorSearchTooltip, null);
        int colorText = context.getResources().getColor(R.color.colorTextPrimaryLight, null);

        String message = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_search_hint_tooltip");

        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        long firstTime = System.currentTimeMillis();
        // The first call ever records the current time. Later calls keep that first value, which
        // starts the window in which the hint may appear.
        if (!stateRepository.isExists("READ_SEARCH_HINT_FIRST_TIME")) {
            stateRepository.save(new RealmState("READ_SEARCH_HINT_FIRST_TIME", String.valueOf(firstTime)));
        }
        boolean alreadyShowOnce = stateRepository.isExists("HAS_READ_SEARCH_HINT");
        // The hint shows only until it has been dismissed once, and only within
        // READ_SEARCH_HINT_MAX_DAYS days of the recorded first time. For example, with a 3-day
        // limit, a click on day 2 shows it and a click on day 4 does not. Dismissing it stores
        // HAS_READ_SEARCH_HINT, which stops it from appearing again.
        if (!alreadyShowOnce) {
            long currentTime = System.currentTimeMillis();
            // If the first-time key is missing, the current time is used, so the elapsed time is
            // zero and the hint stays within the window.
            long readOnTime = stateRepository.isExists("READ_SEARCH_HINT_FIRST_TIME") ? Long.parseLong(stateRepository.getValueById("READ_SEARCH_HINT_FIRST_TIME")) : currentTime;
            if ((currentTime - readOnTime) <= Const.ONE_DAY * Const.READ_SEARCH_HINT_MAX_DAYS) {
                new Tooltip.Builder(layout)
                        .setText(message)
                        .setTextColor(colorText)
                        .setBackgroundColor(colorToolbar)
                        .setCornerRadius(16f)
                        .setPadding(14.0f)
                        .setCancelable(true)
                        .setDismissOnClick(true)
                        .show().setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        try {
                            stateRepository.save(new RealmState("HAS_READ_SEARCH_HINT", Boolean.TRUE.toString()));
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the active network info reported by the connectivity service. This can be null when
     * there is no active network.
     */
    private NetworkInfo getNetwork(Activity act) {
        ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.searchView = (SearchView) root.findViewById(R.id.searchView);
            searchView.setQuery(keyword, false);
            clearFocus();

            setBookCoverAlpha(0.15f);

            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private SearchView searchView;

    /**
     * Hides the soft keyboard for the search view's window, then drops focus so it doesn't come
     * back. If the fragment has no context, the exception is only printed.
     */
    private void clearFocus() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SuggestAdapter suggestionsAdapter;

    /**
     * Runs on the main thread, called from onQueryTextChange. If the lock is already held, the
     * call returns at once. Otherwise the list is cleared, and a worker thread normalizes the
     * text, maps the tab to a keyword type and checks the cache. On a miss it queries the
     * suggestion service, deduplicates the results and caches them only if any are left. Every
     * exit releases the lock. Normal exits also stamp lastPressKeyword, but the exception path
     * does not.
     */
    private void showSuggestion(final String searchText) {
        try {
            if (!lockSuggestion.getAndSet(Boolean.TRUE)) {
                suggestionsArray.clear();

                if (StringUtils.isBlank(searchText)) {
                    showSuggestionResult();
                    lastPressKeyword.set(System.currentTimeMillis());
                    lockSuggestion.set(Boolean.FALSE);
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String _normalizedKeyword = Normalizer.normalizeWithoutDiacritics(searchText);

                            KeywordTypeEnum keywordTypeEnum = PagerAdapter.getKeywordTypeByTabIndx(lastTab);

                            // The cache key combines the keyword type of the tab with the
                            // normalized text. The same text typed on tabs of different types is
                            // therefore cached separately.
                            String cacheKey = "SEARCH_KEYWORD_" + keywordTypeEnum.name() + "_" + _normalizedKeyword;
                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            List<KeywordSuggestion> compactSuggestionResult;

                            // Cached results are reused only while they are younger than one hour.
                            // After that the service is queried again and the entry is
                            // overwritten.
                            if (stateRepository.isExistsWithExpiration(cacheKey, Const._1_HOUR)) {
                                compactSuggestionResult = JsonUtils.jsonToObject(stateRepository.getValueById(cacheKey), new TypeToken<List<KeywordSuggestion>>() {
                                });
                            } else {
                                List<KeywordSuggestion> suggestionResult;
                                int maxSize = ConfigCacheService.getSettingAutoCompleteSize();
                                suggestionResult = RealtimeSuggestionServiceFactory.pickService().search(_normalizedKeyword, keywordTypeEnum, maxSize);
                                compactSuggestionResult = compactSuggestionResult(suggestionResult);

                                // An empty result is not cached, so the same text is queried again
                                // on the next lookup. The dropdown is emptied.
                                if (CollectionUtils.isEmpty(compactSuggestionResult)) {
                                    new Handler(Looper.getMainLooper()).post(() -> suggestionsArray.clear());
                                    showSuggestionResult();
                                    lastPressKeyword.set(System.currentTimeMillis());
                                    lockSuggestion.set(Boolean.FALSE);
                                    return;
                                } else {
                                    stateRepository.save(new RealmState(cacheKey, JsonUtils.objectToJson(compactSuggestionResult)));
                                }
                            }

                            final List<KeywordSuggestion> result = compactSuggestionResult;
                            // The shared list is only changed on the main thread, ahead of the
                            // adapter rebuild posted next.
                            new Handler(Looper.getMainLooper()).post(() -> suggestionsArray.addAll(result));
                            // Posted after the addAll above, so the main looper runs the fill
                            // before the adapter is rebuilt.
                            showSuggestionResult();
                            lastPressKeyword.set(System.currentTimeMillis());
                            lockSuggestion.set(Boolean.FALSE);
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            lockSuggestion.set(Boolean.FALSE);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            lockSuggestion.set(Boolean.FALSE);
        }
    }

    /**
     * Removes duplicates by visible text, falling back to raw text, and keeps the first
     * occurrence. The rest are then sorted by ascending weight. List.sort is stable, so equal
     * weights keep the service's order. Example: [a/5, b/2, a/1] becomes [a/5, b/2] and then [b/2,
     * a/5]. A null weight makes compareTo throw, and the caller logs that.
     */
    private List<KeywordSuggestion> compactSuggestionResult(List<KeywordSuggestion> suggestionResult) {
        Set<String> seenTitles = new HashSet<>();
        List<KeywordSuggestion> resultsList = new LinkedList<>();
        for (KeywordSuggestion item : suggestionResult) {
            String mapName = item.getVisibleText() != null ? item.getVisibleText() : item.getRawText();
            if (seenTitles.contains(mapName)) {
                continue;
            }
            seenTitles.add(mapName);

            resultsList.add(item);
        }

        resultsList.sort((o1, o2) -> {
            Integer val1 = o1.getWeight();
            Integer val2 = o2.getWeight();
            return val1.compareTo(val2);
        });
        return resultsList;
    }

    /**
     * Always posts to the main looper, so it can be called from the worker thread. A new adapter
     * and cursor are built each time from the current list, which replaces any earlier dropdown
     * contents.
     */
    private void showSuggestionResult() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                MatrixCursor cursor = getCursor(suggestionsArray);
                suggestionsAdapter = new SuggestAdapter(activity, cursor, suggestionsArray, searchView);
                searchView.setSuggestionsAdapter(suggestionsAdapter);
                suggestionsAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Builds one row per suggestion: the list index as _id and the raw text as the term.
     * MatrixCursor.addRow copies the array's values, so one array is refilled for each row.
     */
    private MatrixCursor getCursor(List<KeywordSuggestion> suggestionsArray) {
        String[] columns = new String[]{COLUMN_ID, COLUMN_TERM};
        final Object[] temp = new Object[]{0, DEFAULT};

        MatrixCursor cursor = new MatrixCursor(columns);

        for (int i = 0; i < suggestionsArray.size(); i++) {
            temp[0] = i;
            temp[1] = suggestionsArray.get(i).getRawText();

            cursor.addRow(temp);
        }

        return cursor;
    }

    @Override
    public void onStart() {
        // Events are received only between onStart and onStop, so a stopped screen does not react
        // to keyword events.
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(OnSaveSearchKeywordEvent event) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        if (UserService.getInstance().getCurrentUser() == null) {
            return;
        }
        if (!HomeSettingService.getEnableSharingSearchKeyword()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFirebaseRealtimeKeywordService firebaseRealtimeFactory = RealtimeKeywordServiceFactory.pickService();
                    if (!StringUtils.isBlank(event.getKeyword())) {
                        firebaseRealtimeFactory.save(event.getKeyword().trim(), event.getType());
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

            }

        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(OnSaveSearchKeywordFailedEvent event) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            return;
        }
        Boolean canSave = false;
        if (ConfigCacheService.hasSettingKey("SETTING_COLLECT_FAILED_KEYWORD")) {
            canSave = (Boolean) ConfigCacheService.getSettingValue("SETTING_COLLECT_FAILED_KEYWORD");
        }
        if (!canSave) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    if (!StringUtils.isBlank(event.getKeyword())) {
                        String normalizeText = event.getKeyword().trim();
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("VERSION_CODE", AppUtils.getVersion());

                        boolean fillUserInfo = false;
                        if (ConfigCacheService.hasSettingKey("SETTING_FILL_USER_INFO_FAILED_KEYWORD")) {
                            fillUserInfo = (Boolean) ConfigCacheService.getSettingValue("SETTING_FILL_USER_INFO_FAILED_KEYWORD");
                        }
                        if (fillUserInfo) {
                            dataMap.put("USER_INFO", UserService.getInstance().getCurrentUser());
                            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                            String fcmToken = stateRepository.getValueById("LAST_FCM_TOKEN");
                            dataMap.put("FCM_TOKEN", fcmToken);
                        }

                        newsSearchService.upsertUserKeywordFailed(normalizeText, event.getType(), dataMap);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

            }

        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEvent(OnOpenSearchKeywordEvent event) {
        try {
            keyword = event.getKeyword();
            searchView.setQuery(event.getKeyword(), true);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void setupVoice(View root) {
        voiceActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                  @Override
                  public void onActivityResult(ActivityResult result) {
                      // Only a RESULT_OK result is used. The first entry of the recognition
                      // results becomes the keyword and is searched at once with the current
                      // filters. The text box is not updated. A missing intent or an empty list
                      // throws, and that is logged.
                      if (result.getResultCode() == Activity.RESULT_OK) {
                          try {
                              Intent data = result.getData();
                              keyword = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
                              EventBusUtils.post(new SearchEvent(keyword, searchMode, searchBookTypeMode, searchLang, searchSortType, lastTab));
                          } catch (Exception e) {
                              Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                          }
                      }
                  }
                });
    }

    /**
     * Asks for free-form speech recognition. If no activity can handle the intent, launch throws
     * and the error is logged.
     */
    private void displaySpeechRecognizer() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            voiceActivityResultLauncher.launch(intent);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void setHidden(boolean isHidden) {
        // The flag is written to the saved state, and onCreate uses it to hide the fragment again
        // after it is recreated.
        this.isHidden = isHidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }

    private String lastCacheCoverUrl = null;

    private void cleanCacheCover() {
        lastCacheCoverUrl = null;
    }

    private void loadAds(View root) {
        if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            Boolean enableAds = false;
            if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_ADS_SEARCH")) {
                enableAds = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_ADS_SEARCH");
            }
            if (enableAds) {
                if (!SubscriptionPlanService.hasRegistered()) {
                    boolean collapsible = true;
                    if (ConfigCacheService.hasSettingKey("SETTING_ENABLE_COLLAPSIBLE_ADS_SEARCH_SCREEN")) {
                        collapsible = (Boolean) ConfigCacheService.getSettingValue("SETTING_ENABLE_COLLAPSIBLE_ADS_SEARCH_SCREEN");
                    }
                    final BannerAdsInstance adsInstance = new BannerAdsInstance(activity, (FrameLayout) root.findViewById(R.id.adViewContainerBottom), R.string.mango_search_top, collapsible, CollapsibleType.top);
                    adsInstance.setup();
                } else {
                    // Subscribers get the ad container hidden. When ads are off, the container is
                    // left as the layout defines it.
                    LinearLayout layoutAdViewContainerBottom = (LinearLayout) root.findViewById(R.id.layoutAdViewContainerBottom);
                    layoutAdViewContainerBottom.setVisibility(View.GONE);
                }
            }
        }
    }
}
