// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.local.Values;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Every write is done before the returned (already completed) task is handed back. */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore) {
            Map<String, Object> fields = firestore.documents(collection).get(id);
            return Tasks.forResult(new DocumentSnapshot(this, fields == null ? null : Values.deepCopy(fields)));
        }
    }

    /** Replaces the whole document. */
    public Task<Void> set(Object data) {
        Map<String, Object> fields = toFields(data);
        synchronized (firestore) {
            // A FieldValue.delete() marker in the data is applied to this fresh map and so removes
            // nothing, while Firestore throws IllegalArgumentException for delete() in a set()
            // without SetOptions.merge().
            Map<String, Object> document = new LinkedHashMap<>();
            merge(document, fields);
            firestore.documents(collection).put(id, document);
        }
        return Tasks.forResult(null);
    }

    /** With SetOptions.merge(): creates the document if missing and deep-merges the fields into it. */
    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> fields = toFields(data);
        synchronized (firestore) {
            Map<String, Object> document = firestore.documents(collection).get(id);
            if (document == null) {
                document = new LinkedHashMap<>();
                firestore.documents(collection).put(id, document);
            }
            merge(document, fields);
        }
        return Tasks.forResult(null);
    }

    /**
     * Keys are field paths ("a.b" is field b of map a). Each value replaces the value at its
     * path; the task fails with NOT_FOUND when the document does not exist.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> values = (Map<String, Object>) toValue(data);
        synchronized (firestore) {
            Map<String, Object> document = firestore.documents(collection).get(id);
            if (document == null) {
                return Tasks.forException(new FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: " + collection + "/" + id,
                        FirebaseFirestoreException.Code.NOT_FOUND));
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String[] path = e.getKey().split("\\.");
                Map<String, Object> parent = Values.mapAt(document, path, path.length - 1);
                String key = path[path.length - 1];
                Object value = e.getValue();
                if (value instanceof FieldValue) {
                    ((FieldValue) value).apply(parent, key);
                } else if (value instanceof Map) {
                    // FieldValue markers inside this nested map are applied to the new map, while
                    // Firestore throws IllegalArgumentException for FieldValue.delete() below the
                    // top level of update data.
                    Map<String, Object> map = new LinkedHashMap<>();
                    merge(map, (Map<String, Object>) value);
                    parent.put(key, map);
                } else {
                    parent.put(key, Values.deepCopy(value));
                }
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    public Task<Void> delete() {
        synchronized (firestore) {
            firestore.documents(collection).remove(id);
        }
        return Tasks.forResult(null);
    }

    // writes `fields` into `target`: nested maps are merged key by key, markers applied
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (value instanceof FieldValue) {
                ((FieldValue) value).apply(target, key);
            } else if (value instanceof Map && !((Map<String, Object>) value).isEmpty()) {
                Object old = target.get(key);
                Map<String, Object> child = old instanceof Map ? (Map<String, Object>) old : new LinkedHashMap<>();
                merge(child, (Map<String, Object>) value);
                target.put(key, child);
            } else {
                target.put(key, Values.deepCopy(value));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toFields(Object data) {
        Object value = toValue(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a custom object, but it was " + data);
        }
        return (Map<String, Object>) value;
    }

    // the stored form of a written value, keeping the FieldValue markers inside maps
    static Object toValue(Object data) {
        if (data instanceof FieldValue) {
            return data;
        }
        if (data instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                map.put(String.valueOf(e.getKey()), toValue(e.getValue()));
            }
            return map;
        }
        return Values.toData(data);
    }
}
