/*
 * Counters for one review, mapped by Gson from favorite_count and review_count. Both are boxed
 * Longs, so a missing counter stays null rather than 0.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;

/**
 * Counters of a review (the "statistic" map).
 */
public class ReviewStatistic {

    @SerializedName("favorite_count")
    private Long favoriteCount;
    @SerializedName("review_count")
    private Long reviewCount;

    public ReviewStatistic() {
    }

    public Long getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(Long favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public Long getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(Long reviewCount) {
        this.reviewCount = reviewCount;
    }
}
