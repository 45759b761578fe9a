// Stand-in for Remote Config's FirebaseRemoteConfig: published, active and default values kept in memory.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.local.Seed;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The "published" values play the server's template: they come from the "remoteconfig" section
 * of the seed file (see Seed) or from publish(). fetchAndActivate() makes them the active values
 * that getString reads; a key with no active value falls back to its default, then to "".
 * Config update listeners hear of each publish() that changes keys, on a background thread.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final ExecutorService updates = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "remote-config-updates");
        thread.setDaemon(true);
        return thread;
    });
    private final List<ConfigUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> published = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            FirebaseRemoteConfig config = new FirebaseRemoteConfig();
            JsonElement seed = Seed.section("remoteconfig");
            if (seed != null) {
                for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject().entrySet()) {
                    JsonElement value = e.getValue();
                    if (!value.isJsonNull()) {
                        config.published.put(e.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                }
            }
            instance = config;
        }
        return instance;
    }

    /** Accepted and kept (fetches here are never throttled). */
    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Activates the published values; the result is true when the active values changed. */
    public synchronized Task<Boolean> fetchAndActivate() {
        boolean changed = !active.equals(published);
        active = new HashMap<>(published);
        return Tasks.forResult(changed);
    }

    public Task<Void> ensureInitialized() {
        return Tasks.forResult(null);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    public ConfigUpdateListenerRegistration addOnConfigUpdateListener(ConfigUpdateListener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /**
     * Stand-in only (the console's part): replaces the published values. When keys were added,
     * removed or changed, each config update listener gets them in onUpdate on a background thread.
     */
    public void publish(Map<String, String> values) {
        Set<String> changed = new HashSet<>();
        synchronized (this) {
            Set<String> keys = new HashSet<>(published.keySet());
            keys.addAll(values.keySet());
            for (String key : keys) {
                String old = published.get(key);
                if (old == null ? values.get(key) != null : !old.equals(values.get(key))) {
                    changed.add(key);
                }
            }
            published = new HashMap<>(values);
        }
        if (!changed.isEmpty()) {
            ConfigUpdate update = new ConfigUpdate(changed);
            for (ConfigUpdateListener listener : listeners) {
                updates.execute(() -> listener.onUpdate(update));
            }
        }
    }
}
