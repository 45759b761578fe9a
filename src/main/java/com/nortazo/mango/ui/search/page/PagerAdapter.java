package com.nortazo.mango.ui.search.page;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.mango.MainActivity;
import com.nortazo.mango.model.KeywordTypeEnum;
import com.nortazo.mango.ui.search.SearchFragment;
import com.nortazo.mango.ui.search.author.SearchAuthorFragment;
import com.nortazo.mango.ui.search.book.SearchBookFragment;
import com.nortazo.mango.utils.LangUtils;

/**
 * Tabs of the search screen, in the same pattern as the related-books PagerAdapter: index 0 books,
 * index 1 authors. Each page fragment is told its tab index, so it only answers SearchEvents posted
 * for that tab.
 */
public class PagerAdapter extends FragmentStateAdapter {

    /**
     * String resource names, in tab order.
     */
    private static String[] titles = {
            "title_tab_book",
            "title_tab_author"
    };

    public PagerAdapter(SearchFragment fragment) {
        super(fragment);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new SearchAuthorFragment(1);
            case 0:
            default:
                return new SearchBookFragment(0);
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }

    /**
     * Kind of keyword searched on a tab, which also picks the suggestion and keyword databases.
     */
    public static KeywordTypeEnum getKeywordTypeByTabIndx(int tabIndex) {
        return tabIndex == 1 ? KeywordTypeEnum.author : KeywordTypeEnum.book;
    }
}
