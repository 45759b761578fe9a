package com.nortazo.mango.ui.activity.authordetail.page;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.model.Author;
import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.ui.activity.bookrelated.recent.RecentFragment;
import com.nortazo.mango.ui.activity.bookrelated.top.TopFragment;
import com.nortazo.mango.utils.LangUtils;

import java.util.Arrays;

/**
 * Tabs of the author detail screen: the author's description, then the author's books, newest
 * and top. The pages are built from the author as it is at creation time.
 */
public class PagerAdapter extends FragmentStateAdapter {

    /**
     * String resource names of the tab titles, in createFragment order.
     */
    private static final String[] titles = {
            "title_author_introduction",
            "title_tab_recent",
            "title_tab_top"
    };

    private final Author author;

    public PagerAdapter(Activity activity, Author author) {
        super((FragmentActivity) activity);
        this.author = author;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new RecentFragment(RelatedTypeEnum.AUTHOR, Arrays.asList(author.getId()), position);
            case 2:
                return new TopFragment(RelatedTypeEnum.AUTHOR, Arrays.asList(author.getId()), position);
            case 0:
            default:
                return new AuthorContentFragment(author);
        }
    }

    @Override
    public int getItemCount() {
        // Without an author (only an id and no stored author) the book tabs, which need the
        // author's id, are left out.
        return author != null ? titles.length : 1;
    }

    public String getTitle(int position) {
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }
}
