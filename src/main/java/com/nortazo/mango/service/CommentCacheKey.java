/*
 * Builds string keys for cached comment search results by joining a fixed prefix and each search
 * parameter with underscores through String.format. Null parameters become empty strings, enums
 * print through their toString, and the boolean prints as true or false. A page is represented by
 * its snapshot id, so each page of each query gets its own key. The instance is stateless and
 * shared through getInstance.
 */
package com.nortazo.mango.service;

import com.nortazo.mango.model.PublicAccessEnum;
import com.google.firebase.firestore.DocumentSnapshot;

/**
 * Builds keys for locally cached comment search results.
 */
public class CommentCacheKey {

    private static final CommentCacheKey INSTANCE = new CommentCacheKey();

    public static CommentCacheKey getInstance() {
        return INSTANCE;
    }

    /**
     * Example: sort key "time", all filters null, isReverse false and no page give
     * LAST_COMMENT_DATA_PUBLIC_time____false_. A null filter and an empty-string filter produce
     * the same key.
     */
    public String buildSearchCommentPublicKey(
            String sortKey,
            String filterLanguage,
            PublicAccessEnum publicAccess,
            String filterPublisher,
            boolean isReverse,
            DocumentSnapshot page) {
        return String.format("%s_%s_%s_%s_%s_%s_%s",
                "LAST_COMMENT_DATA_PUBLIC",
                sortKey != null ? sortKey : "",
                filterLanguage != null ? filterLanguage : "",
                publicAccess != null ? publicAccess : "",
                filterPublisher != null ? filterPublisher : "",
                String.valueOf(isReverse),
                page != null ? page.getId() : "");
    }

    /**
     * Same layout as the public key and differs only in the LAST_COMMENT_DATA_MYSELF prefix, so
     * the two lists never share an entry.
     */
    public String buildSearchCommentPrivateKey(
            String sortKey,
            String filterLanguage,
            PublicAccessEnum publicAccess,
            String filterPublisher,
            boolean isReverse,
            DocumentSnapshot page) {
        return String.format("%s_%s_%s_%s_%s_%s_%s",
                "LAST_COMMENT_DATA_MYSELF",
                sortKey != null ? sortKey : "",
                filterLanguage != null ? filterLanguage : "",
                publicAccess != null ? publicAccess : "",
                filterPublisher != null ? filterPublisher : "",
                String.valueOf(isReverse),
                page != null ? page.getId() : "");
    }

    /**
     * Takes no access or publisher filter, so the key has five parts and is distinct only per
     * sort, language, direction and page.
     */
    public String buildSearchBookmarkCommentPrivateKey(
            String sortKey,
            String filterLanguage,
            boolean isReverse,
            DocumentSnapshot page) {
        return String.format("%s_%s_%s_%s_%s", "LAST_COMMENT_DATA_BOOKMARK",
                sortKey == null ? "" : sortKey,
                filterLanguage == null ? "" : filterLanguage,
                String.valueOf(isReverse),
                page != null ? page.getId() : "");
    }

    public String buildSearchCommentSpecifyBook(
            String bookId,
            String sortKey,
            PublicAccessEnum publicAccess,
            String filterPublisher,
            boolean isReverse,
            DocumentSnapshot page) {
        // The book id appears twice: fused into the prefix and as its own field. String
        // concatenation writes a null id as the text null in the prefix while the separate field
        // is left empty.
        return String.format("%s_%s_%s_%s_%s_%s_%s",
                "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + bookId,
                bookId != null ? bookId : "",
                sortKey != null ? sortKey : "",
                publicAccess != null ? publicAccess : "",
                filterPublisher != null ? filterPublisher : "",
                String.valueOf(isReverse),
                page != null ? page.getId() : "");
    }

    public String buildSearchCommentSpecifyUser(
            String userId,
            PublicAccessEnum publicAccess,
            String sortKey,
            boolean isReverse,
            DocumentSnapshot page) {
        // This prefix begins with the same text as the book-detail prefix, followed by USER_, so
        // matching keys by the shorter book prefix string also matches these user keys.
        return String.format("%s_%s_%s_%s_%s_%s",
                "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_USER_" + userId,
                userId != null ? userId : "",
                publicAccess != null ? publicAccess : "",
                sortKey != null ? sortKey : "",
                String.valueOf(isReverse),
                page != null ? page.getId() : "");
    }
}
