package com.nortazo.mango.utils;

import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.BookType;
import com.nortazo.mango.model.File;
import com.nortazo.mango.service.ConfigCacheService;

import org.apache.commons.lang3.StringUtils;

public final class BookCoverUtils {

    /**
     * What an image view should load: the downloaded cover file when the book is offline and its
     * file is still there, otherwise the online cover. Null when the book has no cover.
     */
    public static String getCoverUrl(Book book) {
        File cover = book.getCover();
        if (book.isOffline() && cover != null) {
            String localPath = FileCacheUtils.toLocalPath(cover.getLocalFile());
            if (StringUtils.isNotBlank(localPath) && new java.io.File(localPath).isFile()) {
                return localPath;
            }
        }
        return getCoverUrlOnline(book);
    }

    /**
     * The cover URL others can load (stored with comments, reviews and favourites): the poem
     * image set in remote config for poems, otherwise the cover file's URL.
     */
    public static String getCoverUrlOnline(Book book) {
        if (BookType.poem == book.getBookType() && StringUtils.isNotBlank(ConfigCacheService.getSettingPoemImageUrl())) {
            return ConfigCacheService.getSettingPoemImageUrl();
        }
        return book.getCover() == null ? null : book.getCover().getUrl();
    }
}
