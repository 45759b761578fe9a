package com.nortazo.mango.model;

/**
 * Ranking of a chart; name() travels in the "topType" Intent extra.
 */
public enum TopTypeEnum {
    star
}
