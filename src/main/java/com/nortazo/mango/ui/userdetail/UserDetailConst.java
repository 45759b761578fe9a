/*
 * Defines two integer size constants for a portfolio title's height and padding.
 */
package com.nortazo.mango.ui.userdetail;

final public class UserDetailConst {
    public static final int PORTFOLIO_TITLE_HEIGHT = 70;
    public static final int PORTFOLIO_TITLE_HEIGHT_PADDING = 2;
}
