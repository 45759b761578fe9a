package com.nortazo.mango.ui.activity.authordetail.page;

import com.nortazo.mango.model.Author;
import com.nortazo.mango.ui.activity.bookdetail.page.BookContentFragment;

/**
 * Tab with the author's description, shown as the book detail shows a book's. A long press asks the
 * author screen for its copy/translate menu (OnBookContentShowMenuEvent).
 */
public class AuthorContentFragment extends BookContentFragment {

    private Author author;

    public AuthorContentFragment() {
    }

    public AuthorContentFragment(Author author) {
        this.author = author;
    }

    @Override
    protected String getDescription() {
        return author != null ? author.getDescription() : null;
    }
}
