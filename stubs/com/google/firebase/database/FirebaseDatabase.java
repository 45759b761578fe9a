// Stand-in for the Realtime Database's FirebaseDatabase: one in-memory JSON tree per database URL.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.local.Seed;
import com.google.firebase.database.local.Values;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The tree holds Maps (children), Strings, Booleans, Longs (integral numbers), Doubles and Lists;
 * a node without children does not exist. Every read and write locks this instance. Each URL
 * starts empty, or with a copy of the "database" section of the seed file (see Seed). Listener
 * callbacks and completion callbacks are posted to the main thread.
 */
public class FirebaseDatabase {

    private static final String DEFAULT_URL = "";
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    /** Runs listener and completion callbacks: posts them to the main Looper. */
    static final Executor CALLBACKS = command -> new Handler(Looper.getMainLooper()).post(command);

    private Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(DEFAULT_URL);
    }

    @SuppressWarnings("unchecked")
    public static synchronized FirebaseDatabase getInstance(String url) {
        FirebaseDatabase database = INSTANCES.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            JsonElement seed = Seed.section("database");
            Object tree = seed == null ? null : normalize(Values.fromJson(seed));
            if (tree instanceof Map) {
                database.root = (Map<String, Object>) tree;
            }
            INSTANCES.put(url, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    // ---- tree access (package-private), all under the lock of this instance ----

    /** The node at path, or null when it does not exist (the stored object, not a copy). */
    synchronized Object read(String[] path) {
        Object node = Values.get(root, path);
        return node == Values.MISSING || (node instanceof Map && ((Map<?, ?>) node).isEmpty()) ? null : node;
    }

    /** Replaces the node at path (null removes it), then tells the listeners. */
    synchronized void write(String[] path, Object value) {
        put(path, value);
        changed(path);
    }

    /** Replaces each named child (a key may be a path "a/b") of the node at path. */
    synchronized void update(String[] path, Map<String, Object> children) {
        for (Map.Entry<String, Object> e : children.entrySet()) {
            put(concat(path, split(e.getKey())), e.getValue());
        }
        changed(path);
    }

    synchronized void addRegistration(Registration registration) {
        registrations.add(registration);
        registration.deliverInitial();
    }

    synchronized void removeRegistrations(String[] path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener() == listener && isPrefix(r.query.path, path) && path.length == r.query.path.length) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void put(String[] path, Object value) {
        Object stored = normalize(resolve(Values.toData(value), read(path)));
        if (path.length == 0) {
            root = stored instanceof Map ? (Map<String, Object>) stored : new LinkedHashMap<>();
            return;
        }
        if (stored != null) {
            Values.mapAt(root, path, path.length - 1).put(path[path.length - 1], stored);
            return;
        }
        // remove, then drop the parents left without children
        List<Map<String, Object>> parents = new ArrayList<>();
        Object node = root;
        for (int i = 0; i < path.length - 1 && node instanceof Map; i++) {
            parents.add((Map<String, Object>) node);
            node = ((Map<String, Object>) node).get(path[i]);
        }
        if (!(node instanceof Map) || parents.size() < path.length - 1) {
            return;
        }
        ((Map<String, Object>) node).remove(path[path.length - 1]);
        for (int i = parents.size() - 1; i >= 0 && ((Map<String, Object>) node).isEmpty(); i--) {
            parents.get(i).remove(path[i]);
            node = parents.get(i);
        }
    }

    private void changed(String[] path) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (isPrefix(path, r.query.path) || isPrefix(r.query.path, path)) {
                r.deliverChanges();
            }
        }
    }

    private static boolean isPrefix(String[] prefix, String[] path) {
        if (prefix.length > path.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (!prefix[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    /** Applies ServerValue.increment markers against the old value. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object value, Object old) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = (Map<String, Object>) value;
        Object serverValue = map.get(ServerValue.KEY);
        if (serverValue instanceof Map) {
            Number delta = (Number) ((Map<String, Object>) serverValue).get(ServerValue.INCREMENT);
            return old instanceof Number ? Values.add((Number) old, delta) : delta;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            result.put(e.getKey(), resolve(e.getValue(), old instanceof Map ? ((Map<String, Object>) old).get(e.getKey()) : null));
        }
        return result;
    }

    /** Drops null children and empty maps; integral numbers become Long. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) {
                    result.put(e.getKey(), child);
                }
            }
            return result.isEmpty() ? null : result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                result.add(normalize(item));
            }
            return result.isEmpty() ? null : result;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) {
                return (long) d;
            }
        }
        return value;
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    static String[] concat(String[] a, String[] b) {
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
