/*
 * Event asking for a rewarded ad before a book, or one chapter of it, is opened. It carries the
 * Activity to show the ad from, the ad kind and the book id. An optional chapter is set through
 * the second constructor, and extras and meta maps are attached later through their setters.
 */
package com.nortazo.mango.model.event;

import android.app.Activity;

import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.model.ads.FullscreenAdsEnum;

import java.util.Map;

/**
 * Asks the user to watch a rewarded ad before opening a book (or a chapter of it).
 */
public class OnAskShowRewardAdsEvent {

    private Activity activity;
    private FullscreenAdsEnum adsType;
    private String bookId;
    private Chapter chapter;
    /**
     * String-only map, while meta below holds untyped values; both stay null unless their setters
     * are called.
     */
    private Map<String, String> extras;
    private Map<String, Object> meta;

    /**
     * Leaves chapter null, which marks a request for the whole book rather than one chapter.
     */
    public OnAskShowRewardAdsEvent(Activity activity, FullscreenAdsEnum adsType, String bookId) {
        this.activity = activity;
        this.adsType = adsType;
        this.bookId = bookId;
    }

    /**
     * Same as the three-argument form, but it also records which chapter is being opened.
     */
    public OnAskShowRewardAdsEvent(Activity activity, FullscreenAdsEnum adsType, String bookId, Chapter chapter) {
        this.activity = activity;
        this.adsType = adsType;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    public Activity getActivity() {
        return activity;
    }

    public FullscreenAdsEnum getAdsType() {
        return adsType;
    }

    public String getBookId() {
        return bookId;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }
}
