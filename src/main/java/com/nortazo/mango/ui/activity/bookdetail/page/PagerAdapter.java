package com.nortazo.mango.ui.activity.bookdetail.page;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.ui.activity.bookdetail.comment.BookCommentFragment;
import com.nortazo.mango.ui.activity.bookdetail.localtoc.LocalTocFragment;
import com.nortazo.mango.ui.activity.bookdetail.toc.TocFragment;
import com.nortazo.mango.utils.LangUtils;

/**
 * Tabs of the book detail screen: description, table of contents and comments. Audio books and
 * comics list their chapter files; other books the table of contents of the downloaded file.
 */
public class PagerAdapter extends FragmentStateAdapter {

    /**
     * String resource names of the tab titles, in createFragment order.
     */
    private static final String[] titles = {
            "title_book_content",
            "title_tab_toc",
            "title_tab_comment"
    };

    private final Book book;

    public PagerAdapter(BookDetailActivity activity, Book book) {
        super(activity);
        this.book = book;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                if (BookType.canNotCalcSizeChapter(book.getBookType())
                        && book.getChapters() != null && !book.getChapters().isEmpty()) {
                    return new TocFragment(book);
                }
                return new LocalTocFragment(book);
            case 2:
                return new BookCommentFragment(book);
            case 0:
            default:
                return new BookContentFragment(book);
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public String getTitle(int position) {
        return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(titles[position]);
    }
}
