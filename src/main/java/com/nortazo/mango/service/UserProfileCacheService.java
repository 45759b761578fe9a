/*
 * Looks up a user's profile in the local store and reports the outcome to the caller through an
 * Android Handler. Each result arrives as a Message: what is WHEN_DONE_SUCCESS with the
 * UserProfile in obj, or WHEN_DONE_FAIL with no obj. getProfileDontFetch reads only the store.
 * getProfile falls back to a remote fetch on a new thread and then stores the result under the
 * same LAST_USER_PROFILE_ key. One instance is shared and keeps the Context it was first created
 * with.
 */
package com.nortazo.mango.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Optional;

public class UserProfileCacheService {
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    private static UserProfileCacheService INSTANCE;
    private Context context;

    /**
     * Only the first call's context is kept; later callers get the same instance and their context
     * is ignored.
     */
    public static synchronized UserProfileCacheService getInstance(Context context) {
        if (INSTANCE != null)
            return INSTANCE;

        INSTANCE = new UserProfileCacheService(context);
        return INSTANCE;
    }

    private UserProfileCacheService(Context context) {
        this.context = context;
    }

    public void getProfileDontFetch(final String userId, final Handler whenDone) {
        try {
            StateRepository stateRepository = new StateRepository(context);
            String cacheKey = "LAST_USER_PROFILE_" + userId;

            // No age check is made here, so any stored profile counts as a hit however old it is,
            // unlike the expiring read in UserService.
            if (stateRepository.isExists(cacheKey)) {
                String json = stateRepository.getValueById(cacheKey);
                UserProfile userProfile = JsonUtils.jsonToObject(json, new TypeToken<UserProfile>() {
                });

                Message msg = new Message();
                msg.what = WHEN_DONE_SUCCESS;
                msg.obj = userProfile;
                whenDone.sendMessage(msg);

                return;
            }

            // error
            Message msg = new Message();
            // A missing entry and a failure both end in the same fail message, so the handler
            // cannot tell them apart.
            msg.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(msg);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);

            // error
            Message msg = new Message();
            msg.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(msg);
        }
    }

    public void getProfile(final String userId, final Handler whenDone) {
        try {
            StateRepository stateRepository = new StateRepository(context);
            final String cacheKey = "LAST_USER_PROFILE_" + userId;

            // On a hit the message is sent from the calling thread and no thread is started.
            if (stateRepository.isExists(cacheKey)) {
                String json = stateRepository.getValueById(cacheKey);
                UserProfile userProfile = JsonUtils.jsonToObject(json, new TypeToken<UserProfile>() {
                });

                Message msg = new Message();
                msg.what = WHEN_DONE_SUCCESS;
                msg.obj = userProfile;
                whenDone.sendMessage(msg);

                return;
            }

            // not cached, fetch from remote
            new Thread(new Runnable() {
                // The remote call runs off the calling thread. A Handler delivers its messages on
                // its own looper, so whenDone may be bound to the UI thread.
                public void run() {
                    try {
                        Optional<UserProfile> userProfileOptional = NewsSearchFactory
                                .pickService(NewsProvider.TAMARIND_FIREBASE).getUserProfile(userId);
                        if (userProfileOptional.isPresent()) {
                            UserProfile userProfile = userProfileOptional.get();

                            // The caller is told before the profile is written to the store, so
                            // the result does not wait on the save.
                            Message msg = new Message();
                            msg.what = WHEN_DONE_SUCCESS;
                            msg.obj = userProfile;
                            whenDone.sendMessage(msg);

                            // cache it
                            StateRepository stateRepository = new StateRepository(context);
                            stateRepository.save(new RealmState(cacheKey, JsonUtils.objectToJson(userProfile)));

                            return;
                        }

                        Message msg = new Message();
                        msg.what = WHEN_DONE_FAIL;
                        whenDone.sendMessage(msg);
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);

                        Message msg = new Message();
                        msg.what = WHEN_DONE_FAIL;
                        whenDone.sendMessage(msg);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);

            Message msg = new Message();
            msg.what = WHEN_DONE_FAIL;
            whenDone.sendMessage(msg);
        }
    }
}
