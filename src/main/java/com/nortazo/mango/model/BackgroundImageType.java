package com.nortazo.mango.model;

/**
 * Which picture fills an image background (book_cover, custom_image) or how a color background
 * is chosen (random_color, custom_color).
 */
public enum BackgroundImageType {
    book_cover,
    custom_color,
    custom_image,
    random_color
}
