package com.nortazo.mango.model.ads;

/**
 * Edge a collapsible banner ad is anchored to.
 */
public enum CollapsibleType {
    top
}
