/*
 * Holds three nullable counters that Gson maps from snake_case keys; each is a boxed Long, so a
 * missing counter reads as null rather than 0, and callers must check for null before doing
 * arithmetic.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;

/**
 * Counters of a book, comment or quotation (the "statistic" map).
 */
public class BookStatistic {

    /**
     * The keys "favorite_count", "download_count" and "review_count" are fixed by these
     * annotations, not by the field names.
     */
    @SerializedName("favorite_count")
    private Long favoriteCount;
    @SerializedName("download_count")
    private Long downloadCount;
    @SerializedName("review_count")
    private Long reviewCount;

    public BookStatistic() {
    }

    public Long getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(Long favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public Long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(Long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public Long getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(Long reviewCount) {
        this.reviewCount = reviewCount;
    }
}
