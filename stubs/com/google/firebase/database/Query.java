// Stand-in for the Realtime Database's Query: orderByChild, startAt/endAt and limitToFirst over the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.local.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Children are ordered by the value of their child orderByChild (missing or null, then false,
 * true, numbers, strings, objects), ties by key; without orderByChild, by key (integer keys
 * first, numerically). startAt/endAt are inclusive bounds on that value.
 */
public class Query {

    private static final Object NONE = new Object();

    final FirebaseDatabase database;
    final String[] path;
    private final String[] orderBy;
    private final Object start;
    private final Object end;
    private final int limit;

    Query(FirebaseDatabase database, String[] path) {
        this(database, path, null, NONE, NONE, -1);
    }

    private Query(FirebaseDatabase database, String[] path, String[] orderBy, Object start, Object end, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, FirebaseDatabase.split(path), start, end, limit);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderBy, Values.toData(value), end, limit);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderBy, value, end, limit);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, start, value, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(database, path, orderBy, start, end, limit);
    }

    /** The location of this query, without its ordering, bounds and limit. */
    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** The node, holding only the selected children (in query order) when the query has any. */
    public Task<DataSnapshot> get() {
        synchronized (database) {
            return Tasks.forResult(new DataSnapshot(getRef(), view(database.read(path)), hasParams()));
        }
    }

    /** Called at once with the current value, then after each change at or below this location. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(new Registration(this, listener, null));
        return listener;
    }

    /** Called at once with onChildAdded for each child, then for each added, changed or removed child. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addRegistration(new Registration(this, null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    /** A copy of the node as this query sees it (children in query order), or null. */
    Object view(Object node) {
        if (!hasParams()) {
            return Values.deepCopy(node);
        }
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    boolean hasParams() {
        return orderBy != null || start != NONE || end != NONE || limit >= 0;
    }

    /** A copy of the selected children of the node, in query order. */
    @SuppressWarnings("unchecked")
    Map<String, Object> children(Object node) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!(node instanceof Map)) {
            return result;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        List<String> keys = new ArrayList<>(map.keySet());
        keys.sort((a, b) -> {
            int c = orderBy == null ? 0 : compareValues(orderValue(map.get(a)), orderValue(map.get(b)));
            return c != 0 ? c : compareKeys(a, b);
        });
        for (String key : keys) {
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            Object value = orderValue(map.get(key));
            if ((start != NONE && compareValues(value, start) < 0) || (end != NONE && compareValues(value, end) > 0)) {
                continue;
            }
            result.put(key, Values.deepCopy(map.get(key)));
        }
        return result;
    }

    private Object orderValue(Object child) {
        if (orderBy == null) {
            return null;
        }
        Object value = Values.get(child, orderBy);
        return value == Values.MISSING ? null : value;
    }

    // objects and lists rank last and tie among themselves
    private static int compareValues(Object a, Object b) {
        boolean objectA = a instanceof Map || a instanceof List;
        boolean objectB = b instanceof Map || b instanceof List;
        if (objectA || objectB) {
            return Boolean.compare(objectA, objectB);
        }
        return Values.compare(a, b);
    }

    /** Key order: keys that are 32-bit integers first (numerically), then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            return Integer.compare(ia, ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }
}
