package com.nortazo.mango.ui.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnChangeHighlightImageEvent;
import com.nortazo.mango.model.event.OnHomeScreenLoadDoneEvent;
import com.nortazo.mango.model.event.OnNavTabIdxEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.IHiddenFragment;
import com.nortazo.mango.ui.common.NoInternetFragment;
import com.nortazo.mango.ui.home.all.AllFragment;
import com.nortazo.mango.ui.home.category.CategoryFragment;
import com.nortazo.mango.ui.home.category.vhnn.CategoryVhnnFragment;
import com.nortazo.mango.ui.home.category.vhtn.CategoryVhtnFragment;
import com.nortazo.mango.utils.BookCoverUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * MainActivity's home tab: child tabs for the home feed (AllFragment), the genres
 * (CategoryFragment) and the domestic and foreign literature grids. The background shows the
 * blurred cover of the highlight in front (or the user's background setting). OnNavTabIdxEvent
 * selects a child tab.
 */
public class HomeFragment extends NoInternetFragment implements IHiddenFragment {

    public static final int TAB_ALL = 0;
    public static final int TAB_CATEGORY = 1;
    public static final int TAB_VHTN = 2;
    public static final int TAB_VHNN = 3;

    /**
     * String resource names of the tab titles, in tab order.
     */
    private static final String[] TITLES = {
            "title_tab_home_all",
            "title_tab_genre",
            "title_van_hoc_trong_nuoc",
            "title_van_hoc_nuoc_ngoai"
    };

    private static HomeFragment INSTANCE = null;
    /**
     * Static, so the selected child tab survives a recreated view.
     */
    private static int lastTab = TAB_ALL;

    private boolean isHidden = true;
    private ViewPager2 viewPager;

    public static Fragment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HomeFragment();
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same key as SearchFragment: a recreated fragment that was hidden stays hidden.
        if (savedInstanceState != null && savedInstanceState.getBoolean("NAVIGATION_FRAGMENT_HIDDEN", false)) {
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        initTab(root);
        // The first frame of MainActivity waits for the home screen; release it once this view is
        // attached, whichever child tab is in front.
        root.post(() -> EventBusUtils.post(new OnHomeScreenLoadDoneEvent()));
        return root;
    }

    private void initTab(View root) {
        TabLayout tabLayout = root.findViewById(R.id.tabLayout);
        viewPager = root.findViewById(R.id.fragmentContainer);
        viewPager.setAdapter(new HomePagerAdapter(this));
        // The feed has horizontal rows and a carousel, so tabs change by tapping only.
        viewPager.setUserInputEnabled(false);
        viewPager.setSaveEnabled(false);

        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(TITLES[position]));
            }
        }).attach();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                lastTab = position;
            }
        });
        viewPager.setCurrentItem(lastTab, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        doOnChangeHomeCover();
    }

    @Override
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("NAVIGATION_FRAGMENT_HIDDEN", isHidden);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNavTabIdxEvent event) {
        try {
            if (viewPager != null && event.getTabIdx() >= 0 && event.getTabIdx() < TITLES.length) {
                viewPager.setCurrentItem(event.getTabIdx());
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the highlighted book's cover as the last cover (the book-cover background of every
     * screen) and repaints this background when it changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChangeHighlightImageEvent event) {
        try {
            String cover = BookCoverUtils.getCoverUrlOnline(event.getBook());
            if (StringUtils.isBlank(cover)) {
                return;
            }
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExists("LAST_COVER_IMAGE_URL") && cover.equals(stateRepository.getValueById("LAST_COVER_IMAGE_URL"))) {
                return;
            }
            stateRepository.save(new RealmState("LAST_COVER_IMAGE_URL", cover));
            doOnChangeHomeCover();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private static class HomePagerAdapter extends FragmentStateAdapter {

        HomePagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case TAB_CATEGORY:
                    return new CategoryFragment();
                case TAB_VHTN:
                    return new CategoryVhtnFragment();
                case TAB_VHNN:
                    return new CategoryVhnnFragment();
                case TAB_ALL:
                default:
                    return new AllFragment();
            }
        }

        @Override
        public int getItemCount() {
            return TITLES.length;
        }
    }
}
