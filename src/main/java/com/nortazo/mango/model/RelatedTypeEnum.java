package com.nortazo.mango.model;

/**
 * What a list of related books or collections is related to. name() travels in the
 * "relatedType" Intent extra and in cache keys.
 */
public enum RelatedTypeEnum {
    AUTHOR,
    BILINGUAL_LANGUAGE,
    BOOK_TYPE,
    CATEGORY,
    FOREIGN_LANGUAGE,
    USER_COLLECTION
}
