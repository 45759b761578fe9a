/*
 * Plain data holder for a keyword search that returned no results, recording the name, its
 * KeywordTypeEnum type, a time and an untyped extras map.
 */
package com.nortazo.mango.model;

import java.util.Map;

/**
 * A keyword whose search found nothing (collection "user_keyword_failed").
 */
public class UserKeywordFailed {

    private String id;
    private String name;
    private KeywordTypeEnum type;
    /**
     * A primitive long, so it defaults to 0 when never set.
     */
    private long time;
    /**
     * Untyped values that readers must cast; null until setExtras is called.
     */
    private Map<String, Object> extras;

    public UserKeywordFailed() {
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

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
