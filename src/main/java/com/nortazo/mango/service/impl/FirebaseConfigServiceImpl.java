/*
 * Reads app settings from Firebase Remote Config. Loading the class runs init once: it sets the
 * fetch limits, subscribes to live updates, and blocks until a first fetch and activation finish,
 * only logging any failure. The three getters share the static firebaseRemoteConfig field. Each
 * one reruns init only when that field is null, reads one string key, and turns every exception
 * into IMaintenanceException.
 */
package com.nortazo.mango.service.impl;

import android.util.Log;

import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.model.FilterCopyrightCondition;
import com.nortazo.mango.model.event.OnUpdateRemoteConfigEvent;
import com.nortazo.mango.service.IFirebaseConfigService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseConfigServiceImpl implements IFirebaseConfigService {

    /**
     * Shared by the static block, the update listener and every getter. It stays null only if
     * getInstance itself threw inside init, because any later failure leaves it assigned.
     */
    public static FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * A fetch made inside this window after a successful one is served from the local cache
     * instead of the backend.
     */
    public static final int MINIMUM_FETCH_INTERVAL_IN_SECONDS = 10800; // 3 hours
    public static final int FETCH_TIMEOUT_IN_SECONDS = 60;
    public static final String COMMON_CONFIG = "common_config";
    public static final String FILTER_COPYRIGHT_CONDITION = "filter_copyright_condition";
    public static final String MAX_AD_CONTENT_RATING = "max_ad_content_rating";

    static {
        init();
    }

    /**
     * Called from the static block, and again by a getter whenever the field is still null. Every
     * step here blocks except setConfigSettingsAsync, whose task is not awaited.
     */
    private static void init() {
        try {
            // This is assigned before any await. The update listener is registered before the
            // first fetch, so live updates still arrive when that fetch fails (e.g. offline).
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(MINIMUM_FETCH_INTERVAL_IN_SECONDS)
                    .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            firebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
                @Override
                public void onUpdate(ConfigUpdate configUpdate) {
                    try {
                        // Activation is awaited before posting, so subscribers to
                        // OnUpdateRemoteConfigEvent read the new values through the getters rather
                        // than the previous ones.
                        Tasks.await(firebaseRemoteConfig.fetchAndActivate());
                        EventBusUtils.post(new OnUpdateRemoteConfigEvent(configUpdate.getUpdatedKeys()));
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }

                @Override
                public void onError(FirebaseRemoteConfigException error) {
                }
            });
            // Tasks.await blocks this thread until the task ends and rethrows its failure. The
            // catch below logs and drops that failure, so the class still loads with whatever
            // values were activated earlier.
            Tasks.await(firebaseRemoteConfig.fetchAndActivate());
            // Awaiting ensureInitialized means values persisted from an earlier activation are
            // loaded before any getter reads them, even when the fetch above failed.
            Tasks.await(firebaseRemoteConfig.ensureInitialized());
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public String getMaxAdContentRating() throws IMaintenanceException {
        try {
            // Setup is retried only when the field was never assigned; a failed fetch on its own
            // does not trigger it again.
            if (firebaseRemoteConfig == null) {
                init();
            }
            return firebaseRemoteConfig.getString(MAX_AD_CONTENT_RATING);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }

    @Override
    public Map<String, Boolean> getFilterCopyrightCondition() throws IMaintenanceException {
        try {
            if (firebaseRemoteConfig == null) {
                init();
            }
            // The key holds a JSON array of FilterCopyrightCondition objects. A parse error, or a
            // null list reaching the loop, ends up as IMaintenanceException.
            List<FilterCopyrightCondition> configList = JsonUtils.jsonToObject(firebaseRemoteConfig
                    .getString(FILTER_COPYRIGHT_CONDITION), new TypeToken<List<FilterCopyrightCondition>>() {
            });
            Map<String, Boolean> configMap = new HashMap<>();
            for (FilterCopyrightCondition config : configList) {
                // Keyed by app version, so when two entries share a version the later one in the
                // array wins. For example, entries for 1.0 with true and then false give 1.0 →
                // false.
                configMap.put(config.getAppVersion(), config.isFilterEnable());
            }
            return configMap;
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }

    @Override
    public Map<String, Object> getCommonConfig() throws IMaintenanceException {
        try {
            if (firebaseRemoteConfig == null) {
                init();
            }
            // Returns the common_config JSON object as parsed by JsonUtils, with each value left
            // as whatever generic type the Map<String, Object> token yields.
            return JsonUtils.jsonToObject(firebaseRemoteConfig
                    .getString(COMMON_CONFIG), new TypeToken<Map<String, Object>>() {
            });
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            throw new IMaintenanceException(e);
        }
    }
}
