// Stand-in for Cloud Firestore's DocumentSnapshot: an immutable copy of one document, also used as a query cursor.
package com.google.firebase.firestore;

import com.google.firebase.database.local.Values;

import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    // null when the document does not exist
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** A fresh copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : Values.deepCopy(data);
    }

    /** The number at a field path ("a.b"), or null when the field is absent or null. */
    public Long getLong(String field) {
        Object value = get(field);
        if (value == Values.MISSING || value == null) {
            return null;
        }
        if (!(value instanceof Number)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.Number");
        }
        return ((Number) value).longValue();
    }

    /** The stored value at a field path, or Values.MISSING. */
    Object get(String field) {
        return data == null ? Values.MISSING : Values.get(data, field.split("\\."));
    }
}
