package com.nortazo.mango.model;

/**
 * Size of the book items in a list or grid.
 */
public enum ListItemSizeTypeEnum {
    FAVOURITE_ONE_COLUMN,
    FAVOURITE_THREE_COLUMN,
    SCREEN_1_3,
    SCREEN_2_7_10
}
