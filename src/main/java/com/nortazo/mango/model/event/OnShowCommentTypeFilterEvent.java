/*
 * Carries the position of the selected comment type tab; the int is stored without any range
 * check.
 */
package com.nortazo.mango.model.event;

/**
 * A comment type tab was selected.
 */
public class OnShowCommentTypeFilterEvent {

    private int tabPosition;

    public OnShowCommentTypeFilterEvent(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    public int getTabPosition() {
        return tabPosition;
    }
}
