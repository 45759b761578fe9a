package com.nortazo.mango.model;

/**
 * Kind of home background: plain or gradient colors, or an image.
 */
public enum BackgroundType {
    color,
    image
}
