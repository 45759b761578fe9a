package com.nortazo.mango.model.event;

/**
 * The search keyword was cleared on a search tab.
 */
public class OnClearSearchKeywordEvent {

    private int fromTab;

    public OnClearSearchKeywordEvent(int fromTab) {
        this.fromTab = fromTab;
    }

    public int getFromTab() {
        return fromTab;
    }
}
