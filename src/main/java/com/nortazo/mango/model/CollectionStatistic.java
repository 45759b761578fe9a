/*
 * Pairs an id with one nullable favorite counter that Gson reads from "favorite_count"; a missing
 * count is null, not 0, so check it before unboxing.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;

/**
 * Counters of a user collection or keyword (the "statistic" map).
 */
public class CollectionStatistic {

    private String id;
    @SerializedName("favorite_count")
    private Long favoriteCount;

    public CollectionStatistic() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(Long favoriteCount) {
        this.favoriteCount = favoriteCount;
    }
}
