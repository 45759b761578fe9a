package com.nortazo.mango.model.event;

import android.view.MenuItem;

/**
 * Opens the home menu item and then one of its child tabs.
 */
public class OnNavHomeTabEvent {

    private MenuItem homeMenuItem;
    private int childTabIdx;

    public OnNavHomeTabEvent(MenuItem homeMenuItem, int childTabIdx) {
        this.homeMenuItem = homeMenuItem;
        this.childTabIdx = childTabIdx;
    }

    public MenuItem getHomeMenuItem() {
        return homeMenuItem;
    }

    public int getChildTabIdx() {
        return childTabIdx;
    }
}
