/*
 * Bundles a search keyword and mode with optional book type, language and sort settings, set only
 * through one of two constructors and read back by getters.
 */
package com.nortazo.mango.model.event;

import com.nortazo.mango.model.SearchBookLang;
import com.nortazo.mango.model.SearchBookTypeMode;
import com.nortazo.mango.model.SearchMode;
import com.nortazo.mango.model.SearchSortType;

/**
 * Runs a search; fromTab is the search tab that asked (-1: not from a search tab).
 */
public class SearchEvent {

    private String keyword;
    private SearchMode searchMode;
    private SearchBookTypeMode searchBookTypeMode;
    private SearchBookLang searchBookLang;
    private SearchSortType searchSortType;
    /**
     * Starts at -1, so an event built with the two-argument constructor counts as not coming from
     * a search tab.
     */
    private int fromTab = -1;

    /**
     * Short form: book type, language and sort stay null and fromTab stays -1, so readers must
     * accept null for those three.
     */
    public SearchEvent(String keyword, SearchMode searchMode) {
        this.keyword = keyword;
        this.searchMode = searchMode;
    }

    /**
     * Full form: every field comes from the arguments, so passing nulls and -1 gives the same
     * event as the short form.
     */
    public SearchEvent(String keyword, SearchMode searchMode, SearchBookTypeMode searchBookTypeMode, SearchBookLang searchBookLang, SearchSortType searchSortType, int fromTab) {
        this.keyword = keyword;
        this.searchMode = searchMode;
        this.searchBookTypeMode = searchBookTypeMode;
        this.searchBookLang = searchBookLang;
        this.searchSortType = searchSortType;
        this.fromTab = fromTab;
    }

    public String getKeyword() {
        return keyword;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public SearchBookTypeMode getSearchBookTypeMode() {
        return searchBookTypeMode;
    }

    public SearchBookLang getSearchBookLang() {
        return searchBookLang;
    }

    public SearchSortType getSearchSortType() {
        return searchSortType;
    }

    public int getFromTab() {
        return fromTab;
    }
}
