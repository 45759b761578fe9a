// Stand-in for Cloud Firestore's FieldValue: the delete and increment markers of writes.
package com.google.firebase.firestore;

import com.google.firebase.database.local.Values;

import java.util.Map;

public final class FieldValue {

    // null: delete the field; otherwise the amount to add
    private final Number increment;

    private FieldValue(Number increment) {
        this.increment = increment;
    }

    public static FieldValue delete() {
        return new FieldValue(null);
    }

    /** Adds n to the stored number; a missing or non-numeric field becomes n. */
    public static FieldValue increment(long n) {
        return new FieldValue(n);
    }

    /** Applies this marker to the field `key` of `fields`. */
    void apply(Map<String, Object> fields, String key) {
        if (increment == null) {
            fields.remove(key);
            return;
        }
        Object old = fields.get(key);
        fields.put(key, old instanceof Number ? Values.add((Number) old, increment) : increment);
    }
}
