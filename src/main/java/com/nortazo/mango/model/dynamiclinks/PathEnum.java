package com.nortazo.mango.model.dynamiclinks;

/**
 * First path segment of a shared link; name() is the segment.
 */
public enum PathEnum {
    authors,
    books,
    collections,
    comments,
    invite,
    users
}
