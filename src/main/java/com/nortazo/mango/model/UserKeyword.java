/*
 * Plain data holder for one searched keyword: its name, its KeywordTypeEnum type, a time, a search
 * count and an optional CollectionStatistic, with a getter and setter for each field.
 */
package com.nortazo.mango.model;

import com.google.gson.annotations.SerializedName;

/**
 * A searched keyword (collection "user_keyword", realtime "keyword_<type>/month_<m>"). In the
 * realtime database time and search_count are stored negated so that ascending order ranks them.
 */
public class UserKeyword {

    private String id;
    private String name;
    private KeywordTypeEnum type;
    private long time;
    /**
     * Gson reads and writes this field under the key search_count. With the negated storage,
     * counts of 12 and 3 are stored as -12 and -3; ascending order puts -12 first, so the keyword
     * searched 12 times ranks above the one searched 3 times.
     */
    @SerializedName("search_count")
    private long searchCount;
    /**
     * Null unless setStatistic is called.
     */
    private CollectionStatistic statistic;

    public UserKeyword() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public KeywordTypeEnum getType() {
        return type;
    }

    public void setType(KeywordTypeEnum type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(long searchCount) {
        this.searchCount = searchCount;
    }

    public CollectionStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(CollectionStatistic statistic) {
        this.statistic = statistic;
    }
}
