/*
 * Reads the Firebase signed-in user and turns it into the app's User model. It also fetches other
 * users' profiles through a local store whose entries expire after Const._1_HOUR. Profile reads
 * check the store under LAST_USER_PROFILE_ plus the user id, fall back to the remote profile
 * service on a miss, and save what they fetch; saveProfilesToCache fills the same keys in bulk.
 * Role checks match the current user's email against ConfigCacheService. Errors are logged without
 * a stack trace and turned into empty, false or no-op results.
 */
package com.nortazo.mango.service;

import android.util.Log;

import com.nortazo.mango.Const;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserProfile;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.EmailUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class UserService {
    private static final UserService INSTANCE = new UserService();

    public static UserService getInstance() {
        return INSTANCE;
    }

    /**
     * Only checks whether Firebase has a current user; no token or profile state is consulted.
     */
    public boolean isSignedIn() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        return firebaseUser != null;
    }

    public User getCurrentUser() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null)
            return null;

        User user = new User();
        user.setId(firebaseUser.getUid());
        // A blank display name (null, empty or only whitespace) falls back to
        // EmailUtils.getSubject applied to the account email.
        user.setName(StringUtils.isBlank(firebaseUser.getDisplayName())
                ? EmailUtils.getSubject(firebaseUser.getEmail())
                : firebaseUser.getDisplayName());
        user.setEmail(firebaseUser.getEmail());
        user.setPhoneNumber(firebaseUser.getPhoneNumber());
        user.setProviderId(firebaseUser.getProviderId());
        // A missing photo URI becomes null rather than a string.
        user.setPhotoUrl(firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null);

        return user;
    }

    /**
     * Skips the name, email and photo mapping, so the returned User carries only the id and its
     * other fields stay unset.
     */
    public User getCurrentUserOnlyId() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null)
            return null;

        User user = new User();
        user.setId(firebaseUser.getUid());

        return user;
    }

    /**
     * Changes the passed User in place. Name and photo are overwritten with the profile's values,
     * null ones included, and are left as they were when no profile is found.
     */
    public void mapUserFromRemoteProfile(User user) {
        try {
            if (user == null)
                return;

            Optional<UserProfile> userProfileOptional = getRemoteProfileWithCache(user.getId());
            if (userProfileOptional.isPresent()) {
                UserProfile userProfile = userProfileOptional.get();

                user.setName(userProfile.getName());
                user.setPhotoUrl(userProfile.getPhotoUrl());
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage());
        }
    }

    public Optional<UserProfile> getRemoteProfileWithCache(String firebaseUserId) {
        try {
            if (firebaseUserId == null)
                return Optional.empty();

            String key = "LAST_USER_PROFILE_" + firebaseUserId;
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            UserProfile userProfile;

            // A stored profile older than the window counts as a miss, so it is fetched again and
            // a new copy is saved.
            if (stateRepository.isExistsWithExpiration(key, Const._1_HOUR)) {
                String json = stateRepository.getValueById(key);
                userProfile = JsonUtils.jsonToObject(json, new TypeToken<UserProfile>() {
                });
            } else {
                // A one-id batch request. Only the first element is used, and an empty reply
                // returns empty without writing to the store.
                List<UserProfile> userProfiles = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                        .getUserProfiles(Arrays.asList(firebaseUserId));

                if (CollectionUtils.isEmpty(userProfiles))
                    return Optional.empty();

                userProfile = userProfiles.get(0);

                // save to cache
                stateRepository.save(new RealmState(key, JsonUtils.objectToJson(userProfile)));
            }

            return Optional.of(userProfile);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage());
        }

        // ignore error
        return Optional.empty();
    }

    /**
     * Never calls the remote service: a missing or expired entry, a null id or a read error all
     * yield empty.
     */
    public Optional<UserProfile> getRemoteProfileOnlyCache(String firebaseUserId) {
        try {
            if (firebaseUserId == null)
                return Optional.empty();

            String key = "LAST_USER_PROFILE_" + firebaseUserId;
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            if (stateRepository.isExistsWithExpiration(key, Const._1_HOUR)) {
                String json = stateRepository.getValueById(key);
                UserProfile userProfile = JsonUtils.jsonToObject(json, new TypeToken<UserProfile>() {
                });

                return Optional.of(userProfile);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage());
        }

        // ignore error
        return Optional.empty();
    }

    public void saveProfilesToCache(List<UserProfile> userProfiles) {
        try {
            if (CollectionUtils.isEmpty(userProfiles))
                return;

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            // A profile with a null id is stored under a key ending in null. An exception part way
            // through stops the remaining profiles from being saved.
            for (UserProfile profile : userProfiles) {
                String key = "LAST_USER_PROFILE_" + profile.getId();

                RealmState state = new RealmState(key, JsonUtils.objectToJson(profile));
                state.setTime(DateTimeUtils.getNowTime()); // replace last time

                stateRepository.save(state);
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Signed-out users and any error both give false, so an error never yields admin status.
     */
    public boolean isAdminUser() {
        try {
            User user = getCurrentUser();

            if (user == null)
                return false;

            return ConfigCacheService.isAdmin(user.getEmail());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Same shape as isAdminUser: being signed out or hitting an error both count as not blocked.
     */
    public boolean isBlockedUser() {
        try {
            User user = getCurrentUser();

            if (user == null)
                return false;

            return ConfigCacheService.isBlockedUser(user.getEmail());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage());
        }

        return false;
    }
}
