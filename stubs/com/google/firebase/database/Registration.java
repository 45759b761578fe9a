// Stand-in helper (no library class): one value or child listener of the Realtime Database stand-in.
package com.google.firebase.database;

import com.google.firebase.database.local.Values;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers what its listener last saw and, after each write near its location, posts the
 * differences. Called under the database lock; the listener itself runs on the main thread.
 */
final class Registration {

    final Query query;
    private final ValueEventListener valueListener;
    private final ChildEventListener childListener;
    // the value (value listener) or the ordered children (child listener) last reported
    private Object last;
    volatile boolean active = true;

    Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        this.query = query;
        this.valueListener = valueListener;
        this.childListener = childListener;
    }

    Object listener() {
        return valueListener != null ? valueListener : childListener;
    }

    void deliverInitial() {
        if (valueListener != null) {
            last = query.view(query.database.read(query.path));
            post(valueSnapshot(last));
        } else {
            last = new LinkedHashMap<String, Object>();
            deliverChanges();
        }
    }

    @SuppressWarnings("unchecked")
    void deliverChanges() {
        Object node = query.database.read(query.path);
        if (valueListener != null) {
            Object now = query.view(node);
            if (!Values.equal(now, last)) {
                last = now;
                post(valueSnapshot(now));
            }
            return;
        }
        // Unlike the Realtime Database SDK, this diff never reports a child as moved. The SDK also
        // calls onChildMoved when a child changes place in the query order. Here only removals,
        // additions and changed values are posted.
        Map<String, Object> before = (Map<String, Object>) last;
        Map<String, Object> now = query.children(node);
        last = now;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot removed = child(e.getKey(), e.getValue());
                post(() -> childListener.onChildRemoved(removed));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String previousKey = previous;
            DataSnapshot snapshot = child(e.getKey(), e.getValue());
            if (!before.containsKey(e.getKey())) {
                post(() -> childListener.onChildAdded(snapshot, previousKey));
            } else if (!Values.equal(before.get(e.getKey()), e.getValue())) {
                post(() -> childListener.onChildChanged(snapshot, previousKey));
            }
            previous = e.getKey();
        }
    }

    private Runnable valueSnapshot(Object value) {
        DataSnapshot snapshot = new DataSnapshot(query.getRef(), Values.deepCopy(value), query.hasParams());
        return () -> valueListener.onDataChange(snapshot);
    }

    private DataSnapshot child(String key, Object value) {
        return new DataSnapshot(query.getRef().child(key), Values.deepCopy(value), false);
    }

    private void post(Runnable callback) {
        FirebaseDatabase.CALLBACKS.execute(() -> {
            if (active) {
                callback.run();
            }
        });
    }
}
