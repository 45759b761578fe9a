package com.nortazo.mango.utils;

import android.os.Bundle;
import android.util.Log;

import com.nortazo.mango.model.Book;
import com.google.gson.reflect.TypeToken;

import java.util.Optional;

/**
 * Keeps a Book in a saved-state Bundle as JSON, so a recreated screen gets its book back.
 */
public final class ViewStateUtils {

    private static final String BOOK_KEY = "VIEW_STATE_BOOK";

    public static void saveBook(Bundle outState, Book book) {
        if (outState == null || book == null) {
            return;
        }
        outState.putString(BOOK_KEY, JsonUtils.objectToJson(book));
    }

    /**
     * Empty for a null bundle, a bundle without a saved book, or unreadable JSON.
     */
    public static Optional<Book> restoreBook(Bundle savedInstanceState) {
        try {
            if (savedInstanceState == null || savedInstanceState.getString(BOOK_KEY) == null) {
                return Optional.empty();
            }
            Book book = JsonUtils.jsonToObject(savedInstanceState.getString(BOOK_KEY), new TypeToken<Book>() {
            });
            return Optional.ofNullable(book);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return Optional.empty();
        }
    }
}
