/*
 * Writes the signed-in user's profile to the remote profile service, with each public method
 * running on a new thread that it starts and does not wait on. Every method copies id, name and
 * photo from UserService.getCurrentUser into a fresh UserProfile and stamps updatedTime plus one
 * method-specific time field. It then turns the profile into a map and passes it to
 * addOrUpdateUserProfile only when ConfigCacheService allows saving profiles in Firestore.
 * Failures are logged under the MANGO tag and never reach the caller, so callers cannot learn
 * whether the write happened.
 */
package com.nortazo.mango.service;

import android.util.Log;

import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.utils.JsonUtils;

import java.util.Map;

public class UserProfileService {
    /**
     * Created lazily on the first getInstance call; synchronized stops two threads from both
     * making an instance.
     */
    private static UserProfileService INSTANCE;

    public static synchronized UserProfileService getInstance() {
        if (INSTANCE != null)
            return INSTANCE;

        INSTANCE = new UserProfileService();
        return INSTANCE;
    }

    private UserProfileService() {
    }

    /*
        Create or update the current user's profile
     */
    public void addUserProfile() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        final INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        // With no one signed in this is null, so the user.getId() below throws and
                        // the run only logs.
                        User user = UserService.getInstance().getCurrentUser();

                        UserProfile userProfile = new UserProfile();
                        userProfile.setId(user.getId());
                        userProfile.setName(user.getName());
                        // photoUrl may be null, since getCurrentUser turns a missing photo URI
                        // into null.
                        userProfile.setPhotoUrl(user.getPhotoUrl());

                        // createdTime is sent only while no profile is stored, so an update keeps the
                        // first value (the merge leaves fields that are not sent).
                        if (!newsSearchService.getUserProfile(user.getId()).isPresent()) {
                            userProfile.setCreatedTime(System.currentTimeMillis());
                        }
                        userProfile.setUpdatedTime(System.currentTimeMillis());

                        // The map is built whatever the setting below says, and the existence
                        // lookup above also runs even when the write is skipped.
                        Map<String, Object> profileMap = JsonUtils.objectToMap(userProfile);

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            // The user's id is given as the target id, so every method here writes
                            // to the same per-user entry.
                            newsSearchService.addOrUpdateUserProfile(userProfile.getId(), profileMap);
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Reached only if creating or starting the thread fails; errors inside run are caught
            // there.
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns early when signed out and otherwise sends the same map as addUserProfile, with a
     * createdTime only when no profile is stored yet.
     */
    public void checkAndCreateUserProfile() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (!UserService.getInstance().isSignedIn())
                            return;

                        // Sign-in is read twice, so a sign-out between the two calls leaves user
                        // null and the run ends in the catch.
                        final User user = UserService.getInstance().getCurrentUser();
                        final INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

                        UserProfile userProfile = new UserProfile();
                        userProfile.setId(user.getId());
                        userProfile.setName(user.getName());
                        userProfile.setPhotoUrl(user.getPhotoUrl());

                        if (!newsSearchService.getUserProfile(user.getId()).isPresent()) {
                            userProfile.setCreatedTime(System.currentTimeMillis());
                        }
                        userProfile.setUpdatedTime(System.currentTimeMillis());

                        Map<String, Object> profileMap = JsonUtils.objectToMap(userProfile);

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            newsSearchService.addOrUpdateUserProfile(userProfile.getId(), profileMap);
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets changeNameLastTime and never checks whether a profile already exists, so no createdTime
     * is sent from here.
     */
    public void updateUserName() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        final INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        User user = UserService.getInstance().getCurrentUser();

                        UserProfile userProfile = new UserProfile();
                        userProfile.setId(user.getId());
                        userProfile.setName(user.getName());
                        userProfile.setPhotoUrl(user.getPhotoUrl());

                        // Two separate currentTimeMillis reads, so changeNameLastTime and
                        // updatedTime may differ by a millisecond or more.
                        userProfile.setChangeNameLastTime(System.currentTimeMillis());
                        userProfile.setUpdatedTime(System.currentTimeMillis());

                        Map<String, Object> profileMap = JsonUtils.objectToMap(userProfile);

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            newsSearchService.addOrUpdateUserProfile(userProfile.getId(), profileMap);
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /*
        Update Photo
     */
    public void updateUserPhoto() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        final INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                        User user = UserService.getInstance().getCurrentUser();

                        UserProfile userProfile = new UserProfile();
                        userProfile.setId(user.getId());
                        userProfile.setName(user.getName());
                        userProfile.setPhotoUrl(user.getPhotoUrl());

                        // Mirrors updateUserName but stamps changePhotoLastTime. The name is sent
                        // too, taken from the current user as it is now.
                        userProfile.setChangePhotoLastTime(System.currentTimeMillis());
                        userProfile.setUpdatedTime(System.currentTimeMillis());

                        Map<String, Object> profileMap = JsonUtils.objectToMap(userProfile);

                        if (ConfigCacheService.getSettingEnableSaveUserProfileInFirestore()) {
                            newsSearchService.addOrUpdateUserProfile(userProfile.getId(), profileMap);
                        }
                    } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
