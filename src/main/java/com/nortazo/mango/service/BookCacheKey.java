package com.nortazo.mango.service;

import com.google.firebase.firestore.DocumentSnapshot;

/**
 * Builds keys for locally cached favourite-book results. Both keys start with
 * "LAST_DATA_USER_FAVOURITE", the prefix that a favourite change or a logout clears.
 */
public class BookCacheKey {

    private static final BookCacheKey INSTANCE = new BookCacheKey();

    public static BookCacheKey getInstance() {
        return INSTANCE;
    }

    public String buildCountFavouriteBookKey(
            String sortKey,
            String userId,
            String bookType,
            String lang,
            String readingStatus) {
        // Nulls become "". Example: user "u1", status "reading", the rest null, gives
        // "LAST_DATA_USER_FAVOURITE_COUNT__u1___reading".
        return String.format("%s_%s_%s_%s_%s_%s",
                "LAST_DATA_USER_FAVOURITE_COUNT",
                sortKey != null ? sortKey : "",
                userId != null ? userId : "",
                bookType != null ? bookType : "",
                lang != null ? lang : "",
                readingStatus != null ? readingStatus : "");
    }

    public String buildSearchFavouriteBookKey(
            String sortKey,
            String userId,
            String bookType,
            String lang,
            String readingStatus,
            boolean isNewestFirst,
            DocumentSnapshot page) {
        // The page cursor's id ends the key, so each page of the same filters caches separately.
        return String.format("%s_%s_%s_%s_%s_%s_%s_%s",
                "LAST_DATA_USER_FAVOURITE",
                sortKey != null ? sortKey : "",
                userId != null ? userId : "",
                bookType != null ? bookType : "",
                lang != null ? lang : "",
                readingStatus != null ? readingStatus : "",
                String.valueOf(isNewestFirst),
                page != null ? page.getId() : "");
    }
}
