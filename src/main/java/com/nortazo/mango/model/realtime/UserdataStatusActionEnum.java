package com.nortazo.mango.model.realtime;

/**
 * Which user data changed; name() is the database key.
 */
public enum UserdataStatusActionEnum {
    BLOCKED_LIST,
    BOOKSHELF,
    FAVOURITE_COLLECTION,
    FAVOURITE_QUOTATION,
    MY_COLLECTION,
    MY_COMMENT,
    MY_COMMENT_BOOKMARK,
    MY_USERDETAIL
}
