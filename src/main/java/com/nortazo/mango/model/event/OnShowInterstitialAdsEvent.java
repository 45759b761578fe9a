package com.nortazo.mango.model.event;

import com.nortazo.mango.model.Chapter;
import com.nortazo.mango.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for an interstitial ad before an action. The extras name the action as the reward path
 * does (BOOK_ID, CHAPTER as JSON, QUOTE) and travel back in OnShowRewardAdsDoneEvent with meta.
 */
public class OnShowInterstitialAdsEvent {

    private Map<String, String> extras = new HashMap<>();
    private Map<String, Object> meta = new HashMap<>();

    public OnShowInterstitialAdsEvent() {
    }

    /** Opens the book, or the given chapter of it, after the ad. */
    public static OnShowInterstitialAdsEvent from(String bookId, Chapter chapter) {
        return from(bookId, chapter, null, null);
    }

    /** As above; a quote locator opens the book at that quote instead. */
    public static OnShowInterstitialAdsEvent from(String bookId, Chapter chapter, String quoteLocator, Map<String, Object> meta) {
        OnShowInterstitialAdsEvent event = new OnShowInterstitialAdsEvent();
        event.extras.put("BOOK_ID", bookId);
        if (chapter != null) {
            event.extras.put("CHAPTER", JsonUtils.objectToJson(chapter));
        }
        if (quoteLocator != null) {
            event.extras.put("QUOTE", quoteLocator);
        }
        if (meta != null) {
            event.meta = meta;
        }
        return event;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, Object> getMeta() {
        return meta;
    }
}
