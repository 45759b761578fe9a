package com.nortazo.mango.model;

/**
 * Names of the search backends that NewsSearchFactory can pick.
 */
public class NewsProvider {

    public static final String TAMARIND_FIREBASE = "TAMARIND_FIREBASE";
}
