package com.nortazo.mango.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.mango.Const;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.Review;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.utils.JsonUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

/**
 * Loads single reviews by id, like OpenBookService does for books. A loaded review is kept as
 * JSON under REVIEW_DATA_<id> (the key that saving a review deletes) for up to
 * Const.MAX_BOOK_CACHE_TIME_IN_HOURS.
 */
public class OpenReviewService {

    public static final String REVIEW_DATA_PREFIX = "REVIEW_DATA_";

    private static final OpenReviewService INSTANCE = new OpenReviewService();

    public static OpenReviewService getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the review on a worker thread while a progress dialog covers the activity. whenDone
     * gets Const.WHEN_DONE_SUCCESS with the Review in obj, or Const.WHEN_DONE_FAIL when the review
     * is not found or cannot be loaded.
     */
    public void getReview(Activity activity, String reviewId, Handler whenDone) {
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
                    Review review = findReview(reviewId);
                    if (review != null) {
                        msg.what = Const.WHEN_DONE_SUCCESS;
                        msg.obj = review;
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
     * Drops the reviews cached at or before time.
     */
    public void cleanBeforeTime(long time) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            stateRepository.deleteBeforeTime(REVIEW_DATA_PREFIX, time);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private Review findReview(String reviewId) throws Exception {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        String cacheKey = REVIEW_DATA_PREFIX + reviewId;
        if (stateRepository.isExistsWithExpiration(cacheKey, Const.MAX_BOOK_CACHE_TIME_IN_HOURS * Const._1_HOUR)) {
            return JsonUtils.jsonToObject(stateRepository.getValueById(cacheKey), new TypeToken<Review>() {
            });
        }

        List<Review> reviews = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getReviews(Arrays.asList(reviewId));
        if (CollectionUtils.isEmpty(reviews)) {
            return null;
        }
        Review review = reviews.get(0);
        stateRepository.save(new RealmState(cacheKey, JsonUtils.objectToJson(review)));
        return review;
    }
}
