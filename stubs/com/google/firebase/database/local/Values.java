// Stand-in helper (no library class): JSON-like values shared by the Firestore and Realtime Database stand-ins.
package com.google.firebase.database.local;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored values are plain Java: null, Boolean, Long, Double, String, List and Map (String keys).
 * Other objects are turned into these on write: integral numbers to Long, floating ones to Double,
 * enums to their name, and any other object through its fields (Gson names, nulls kept).
 */
public final class Values {

    /** Marks a field that is absent (as opposed to one holding null). */
    public static final Object MISSING = new Object();

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Values() {
    }

    /** Converts a value written by a caller to the stored form. */
    public static Object toData(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Any key is turned into its string form here. The Firebase SDKs' class mapper
                // instead rejects maps whose keys are not strings.
                map.put(String.valueOf(e.getKey()), toData(e.getValue()));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(toData(o));
            }
            return list;
        }
        // Arrays are stored as lists here. The Firebase SDKs' class mapper refuses to serialize
        // arrays and asks for Lists instead.
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(toData(Array.get(v, i)));
            }
            return list;
        }
        if (v instanceof JsonElement) {
            return fromJson((JsonElement) v);
        }
        // Gson reads every non-static, non-transient field, private ones included, under its field
        // or @SerializedName name. The Firebase class mapper uses public getters and public
        // fields, named by @PropertyName. The stored keys and contents can therefore differ from
        // the real SDKs.
        return fromJson(GSON.toJsonTree(v));
    }

    /** Converts parsed JSON: integer literals to Long, other numbers to Double. */
    public static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        Number n = p.getAsNumber();
        if (n instanceof Double || n instanceof Float) {
            return n.doubleValue();
        }
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return n.longValue();
        }
        String s = n.toString();
        if (s.contains(".") || s.contains("e") || s.contains("E")) {
            return n.doubleValue();
        }
        return n.longValue();
    }

    /** Converts a stored value to an object of the given class, through its fields. */
    public static <T> T toObject(Object value, Class<T> clazz) {
        // Gson can build the object without a no-argument constructor and sets its fields
        // directly. The Firebase class mapper requires a no-argument constructor and fills the
        // object through setters or public fields.
        return GSON.fromJson(GSON.toJsonTree(value), clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T v) {
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                map.put(e.getKey(), deepCopy(e.getValue()));
            }
            return (T) map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                list.add(deepCopy(o));
            }
            return (T) list;
        }
        return v;
    }

    /** The value at a path of keys in nested maps, or MISSING. */
    @SuppressWarnings("unchecked")
    public static Object get(Object root, String[] path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map) || !((Map<String, Object>) node).containsKey(key)) {
                return MISSING;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** The map at a path, created (replacing any non-map value on the way) when absent. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mapAt(Map<String, Object> root, String[] path, int length) {
        Map<String, Object> node = root;
        for (int i = 0; i < length; i++) {
            Object child = node.get(path[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(path[i], child);
            }
            node = (Map<String, Object>) child;
        }
        return node;
    }

    /** Adds two numbers: a Long when both are integral, otherwise a Double. */
    public static Number add(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            return a.longValue() + b.longValue();
        }
        return a.doubleValue() + b.doubleValue();
    }

    private static boolean isIntegral(Number n) {
        return !(n instanceof Double || n instanceof Float);
    }

    // null < false < true < numbers < strings < lists < maps
    private static int rank(Object v) {
        if (v == null || v == MISSING) {
            return 0;
        }
        if (v instanceof Boolean) {
            return 1;
        }
        if (v instanceof Number) {
            return 2;
        }
        if (v instanceof String) {
            return 3;
        }
        if (v instanceof List) {
            return 4;
        }
        return 5;
    }

    public static boolean sameKind(Object a, Object b) {
        return rank(a) == rank(b);
    }

    /** Orders values by kind, then within a kind (numbers by value whatever their class). */
    @SuppressWarnings("unchecked")
    public static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((String) a).compareTo((String) b);
            case 4: {
                List<Object> la = (List<Object>) a;
                List<Object> lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(la.size(), lb.size());
            }
            case 5: {
                List<String> ka = new ArrayList<>(((Map<String, Object>) a).keySet());
                List<String> kb = new ArrayList<>(((Map<String, Object>) b).keySet());
                ka.sort(null);
                kb.sort(null);
                for (int i = 0; i < Math.min(ka.size(), kb.size()); i++) {
                    int c = ka.get(i).compareTo(kb.get(i));
                    if (c == 0) {
                        c = compare(((Map<String, Object>) a).get(ka.get(i)), ((Map<String, Object>) b).get(kb.get(i)));
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(ka.size(), kb.size());
            }
            default:
                return 0;
        }
    }

    private static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    /** Deep equality where 1 and 1.0 are equal. */
    @SuppressWarnings("unchecked")
    public static boolean equal(Object a, Object b) {
        if (a instanceof Map && b instanceof Map) {
            Map<String, Object> ma = (Map<String, Object>) a;
            Map<String, Object> mb = (Map<String, Object>) b;
            if (!ma.keySet().equals(mb.keySet())) {
                return false;
            }
            for (Map.Entry<String, Object> e : ma.entrySet()) {
                if (!equal(e.getValue(), mb.get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<Object> la = (List<Object>) a;
            List<Object> lb = (List<Object>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!equal(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }
}
