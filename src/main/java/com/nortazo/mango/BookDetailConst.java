/*
 * Holds one shared integer constant, 1280, for the book-detail bottom action width.
 */
package com.nortazo.mango;

public class BookDetailConst {
    public final static int BOTTOM_ACTION_MAX_WIDTH = 1280;
}
