/*
 * Plain data holder that pairs one BookType with a flag saying whether downloads are enabled for
 * it.
 */
package com.nortazo.mango.model.download;

import com.nortazo.mango.model.BookType;

/**
 * Whether downloads are enabled for one book type (SETTING_ENABLE_BOOK_DOWNLOADED entry).
 */
public class DownloadConfigItem {

    private BookType type;
    /**
     * A primitive boolean defaults to false, so an entry that never has this value set reads as
     * disabled.
     */
    private boolean enable;

    public DownloadConfigItem() {
    }

    public BookType getType() {
        return type;
    }

    public void setType(BookType type) {
        this.type = type;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
