package com.nortazo.mango.model;

/**
 * Whose comments a comment search shows: everyone's or only the current user's.
 */
public enum SearchOwnerType {
    ALL,
    MINE
}
