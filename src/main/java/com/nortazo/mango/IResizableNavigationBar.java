package com.nortazo.mango;

/**
 * A screen with a bottom navigation bar that moves its content above the system navigation bar.
 */
public interface IResizableNavigationBar {
    void adjustMarginBottom();
}
