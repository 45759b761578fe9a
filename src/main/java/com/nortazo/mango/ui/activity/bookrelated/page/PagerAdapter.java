/*
 * Backs a ViewPager2 with two fragment pages over the same related type and ids: position 1 builds
 * a TopFragment, and position 0 or any other value builds a RecentFragment, each given its own
 * index. The page count comes from the length of the titles array. Its entries are string resource
 * names that getTitle resolves through LangUtils on MainActivity's static instance.
 */
package com.nortazo.mango.ui.activity.bookrelated.page;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.ui.activity.bookrelated.recent.RecentFragment;
import com.nortazo.mango.ui.activity.bookrelated.top.TopFragment;
import com.nortazo.mango.utils.LangUtils;

import java.util.List;

/**
 * 分类and标签 Viewpager adapter
 */
public class PagerAdapter extends FragmentStateAdapter {

    private static String[] titles = {
            "title_tab_recent",
            "title_tab_top"
    };

    private RelatedTypeEnum relatedType;
    private List<String> relatedIds;

    public PagerAdapter(Activity activity, RelatedTypeEnum relatedType, List<String> relatedIds) {
        // The cast throws ClassCastException unless the activity is a FragmentActivity.
        super((FragmentActivity) activity);
        this.relatedType = relatedType;
        this.relatedIds = relatedIds;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new TopFragment(relatedType, relatedIds, 1);
            case 0:
            default:
                return new RecentFragment(relatedType, relatedIds, 0);
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Indexes titles directly, so only positions 0 and 1 are valid and any other value throws.
     */
    public String getTitle(int position) {
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        return langUtils.getStringResourceByName(titles[position]);
    }
}
