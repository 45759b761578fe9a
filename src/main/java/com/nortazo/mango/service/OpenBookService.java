package com.nortazo.mango.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.mango.BookDetailActivity;
import com.nortazo.mango.Const;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.Book;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

/**
 * Loads single books by id for screens that only know the id (comments, reviews, portfolios,
 * quotes). A loaded book is kept as JSON under BOOK_DATA_<id> for up to
 * Const.MAX_BOOK_CACHE_TIME_IN_HOURS; cleanBeforeTime and the cache cleaners drop older copies.
 */
public class OpenBookService {

    public static final String BOOK_DATA_PREFIX = "BOOK_DATA_";

    private static final OpenBookService INSTANCE = new OpenBookService();

    public static OpenBookService getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the book on a worker thread while a progress dialog covers the activity. whenDone gets
     * Const.WHEN_DONE_SUCCESS with the Book in obj, or Const.WHEN_DONE_FAIL when the book is not
     * found or cannot be loaded.
     */
    public void getBook(Activity activity, String bookId, Handler whenDone) {
        AlertDialog progressDialog = null;
        try {
            progressDialog = new MySpotsDialog(activity, R.style.Custom);
            progressDialog.show();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        final AlertDialog dialog = progressDialog;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = Const.WHEN_DONE_FAIL;
                try {
                    Book book = findBook(bookId);
                    if (book != null) {
                        msg.what = Const.WHEN_DONE_SUCCESS;
                        msg.obj = book;
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    whenDone.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Opens the book's detail screen. As for every other opener, the book itself travels in the
     * LAST_BOOK_NAVIGATE state entry and only its id in the extras. An unknown id opens nothing.
     */
    public void openBook(Context context, String bookId) {
        AlertDialog progressDialog = null;
        try {
            progressDialog = new MySpotsDialog(context, R.style.Custom);
            progressDialog.show();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        final AlertDialog dialog = progressDialog;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Book book = findBook(bookId);
                    if (book != null) {
                        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                        stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                        Bundle bundle = new Bundle();
                        bundle.putString("bookId", book.getId());
                        Intent intent = new Intent(context, BookDetailActivity.class);
                        intent.putExtras(bundle);
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                } finally {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }).start();
    }

    /**
     * Drops the books cached at or before time.
     */
    public void cleanBeforeTime(long time) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.deleteBeforeTime(BOOK_DATA_PREFIX, time);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The cached copy while it is fresh, else the server's copy, which is then cached. Null when
     * the server has no such book. Blocks, so it runs on worker threads only.
     */
    private Book findBook(String bookId) throws Exception {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        String cacheKey = BOOK_DATA_PREFIX + bookId;
        if (stateRepository.isExistsWithExpiration(cacheKey, Const.MAX_BOOK_CACHE_TIME_IN_HOURS * Const._1_HOUR)) {
            return JsonUtils.jsonToObject(stateRepository.getValueById(cacheKey), new TypeToken<Book>() {
            });
        }

        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(Arrays.asList(bookId));
        if (CollectionUtils.isEmpty(books)) {
            return null;
        }
        Book book = books.get(0);
        stateRepository.save(new RealmState(cacheKey, JsonUtils.objectToJson(book)));
        return book;
    }
}
