package com.nortazo.mango.model.event;

/**
 * Selects a child tab of the home screen.
 */
public class OnNavTabIdxEvent {

    private int tabIdx;

    public OnNavTabIdxEvent(int tabIdx) {
        this.tabIdx = tabIdx;
    }

    public int getTabIdx() {
        return tabIdx;
    }
}
