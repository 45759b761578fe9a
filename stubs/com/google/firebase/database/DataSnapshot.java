// Stand-in for the Realtime Database's DataSnapshot: an immutable copy of a node (or of a query's children).
package com.google.firebase.database;

import com.google.firebase.database.local.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    // Map, List, String, Boolean, Long, Double, or null when the node does not exist
    private final Object value;
    // true when the map's own order is the query order, false for plain key order
    private final boolean ordered;

    DataSnapshot(DatabaseReference ref, Object value, boolean ordered) {
        this.ref = ref;
        this.value = value;
        this.ordered = ordered;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A fresh copy: Map for an object node, Long or Double for numbers, or null. */
    public Object getValue() {
        return Values.deepCopy(value);
    }

    /** The node converted to an object of the class, through its fields. */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : Values.toObject(value, valueType);
    }

    public DataSnapshot child(String path) {
        Object child = Values.get(value, FirebaseDatabase.split(path));
        return new DataSnapshot(ref.child(path), child == Values.MISSING ? null : child, false);
    }

    /** The children, in query order (a query result) or key order. */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            List<String> keys = new ArrayList<>(map.keySet());
            if (!ordered) {
                keys.sort(Query::compareKeys);
            }
            for (String key : keys) {
                children.add(new DataSnapshot(ref.child(key), map.get(key), false));
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                children.add(new DataSnapshot(ref.child(String.valueOf(i)), list.get(i), false));
            }
        }
        return children;
    }
}
