package com.nortazo.mango.model;

/**
 * Kind of comment, stored by name() in the "type" field.
 */
public enum CommentType {
    normal,
    quote,
    review
}
