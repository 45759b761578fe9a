/*
 * Mutable pair of pixel sizes: the empty constructor leaves both at 0, the other sets width and
 * height as given, with no check that either is positive.
 */
package com.nortazo.mango.model.ui;

/**
 * Width and height of a list item, in pixels.
 */
public class UIItemSize {

    private int width;
    private int height;

    public UIItemSize() {
    }

    public UIItemSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
