// Stand-in for Cloud Firestore's Query: filters, orders, cursors and limits run over the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.local.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Immutable: each method returns a new query. Filters are ANDed; a dotted field is a path into
 * nested maps. Results are ordered by the orderBy fields, then by any inequality field not
 * ordered yet, then by document id (in the direction of the last orderBy, else ascending).
 * A document lacking an orderBy field is left out. Cursors are applied before the limit.
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final String DOCUMENT_ID = "__name__";

    final FirebaseFirestore firestore;
    final String collection;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;
    private final Bound start;
    private final Bound end;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, new ArrayList<>(), new ArrayList<>(), -1, null, null);
    }

    private Query(FirebaseFirestore firestore, String collection, List<Filter> filters, List<Order> orders,
                  long limit, Bound start, Bound end) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.start = start;
        this.end = end;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    /** Matches documents where the field exists, is not null and differs from value. */
    public Query whereNotEqualTo(String field, Object value) {
        return where(field, "!=", value);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, "in", values);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query whereArrayContainsAny(String field, List<? extends Object> values) {
        return where(field, "array-contains-any", values);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> list = new ArrayList<>(orders);
        list.add(new Order(field, direction == Direction.DESCENDING));
        return new Query(firestore, collection, filters, list, limit, start, end);
    }

    public Query limit(long limit) {
        // No check on the value: here zero gives no documents and any negative limit means no
        // limit, while Firestore throws IllegalArgumentException for a limit that is not positive.
        return new Query(firestore, collection, filters, orders, limit, start, end);
    }

    public Query startAt(DocumentSnapshot snapshot) {
        return new Query(firestore, collection, filters, orders, limit, new Bound(snapshot, null, true), end);
    }

    /** Values of the orderBy fields, in order (a prefix of them is enough). */
    public Query startAt(Object... fieldValues) {
        // The number of values is not checked: Firestore throws when there are more values than
        // orderBy() clauses, while here extra values are compared with the implicit sort fields,
        // the inequality fields and then the document id.
        List<Object> values = new ArrayList<>();
        for (Object v : fieldValues) {
            values.add(Values.toData(v));
        }
        return new Query(firestore, collection, filters, orders, limit, new Bound(null, values, true), end);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(firestore, collection, filters, orders, limit, new Bound(snapshot, null, false), end);
    }

    public Query endAt(DocumentSnapshot snapshot) {
        return new Query(firestore, collection, filters, orders, limit, start, new Bound(snapshot, null, true));
    }

    /**
     * Any mix of filters and orders runs at once in memory with no composite index, while
     * Firestore's server can fail such a query until a matching index exists.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run()));
    }

    public AggregateQuery count() {
        return new AggregateQuery(this);
    }

    private Query where(String field, String op, Object value) {
        Object v = Values.toData(value);
        if (op.equals("in") || op.equals("array-contains-any")) {
            int size = ((List<?>) v).size();
            if (size == 0 || size > 30) {
                throw new IllegalArgumentException("Invalid Query. A non-empty array with at most 30 elements is required for '"
                        + op + "' filters.");
            }
        }
        if (op.startsWith("array-contains")) {
            for (Filter f : filters) {
                if (f.op.startsWith("array-contains")) {
                    throw new IllegalArgumentException("Invalid Query. You cannot use more than one 'array-contains' or "
                            + "'array-contains-any' filter in a query.");
                }
            }
        }
        List<Filter> list = new ArrayList<>(filters);
        list.add(new Filter(field, op, v));
        return new Query(firestore, collection, list, orders, limit, start, end);
    }

    /** The matching documents, in query order, after cursors and limit. */
    List<DocumentSnapshot> run() {
        List<Order> sort = sortOrder();
        List<DocumentSnapshot> rows = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> e : firestore.documents(collection).entrySet()) {
                if (matches(e.getValue(), sort)) {
                    rows.add(new DocumentSnapshot(new DocumentReference(firestore, collection, e.getKey()),
                            Values.deepCopy(e.getValue())));
                }
            }
        }
        rows.sort((a, b) -> compare(key(a, sort), key(b, sort), sort));
        List<Object> startKey = start == null ? null : boundKey(start, sort);
        List<Object> endKey = end == null ? null : boundKey(end, sort);
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot row : rows) {
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            List<Object> k = key(row, sort);
            if (startKey != null) {
                int c = compare(k, startKey, sort);
                if (c < 0 || (c == 0 && !start.inclusive)) {
                    continue;
                }
            }
            if (endKey != null && compare(k, endKey, sort) > 0) {
                continue;
            }
            result.add(row);
        }
        return result;
    }

    private boolean matches(Map<String, Object> document, List<Order> sort) {
        for (Order o : sort) {
            if (!o.field.equals(DOCUMENT_ID) && Values.get(document, o.path) == Values.MISSING) {
                return false;
            }
        }
        for (Filter f : filters) {
            if (!f.matches(Values.get(document, f.path))) {
                return false;
            }
        }
        return true;
    }

    // explicit orders, then unordered inequality fields, then the document id
    private List<Order> sortOrder() {
        List<Order> sort = new ArrayList<>(orders);
        boolean descending = !orders.isEmpty() && orders.get(orders.size() - 1).descending;
        TreeSet<String> inequalities = new TreeSet<>();
        for (Filter f : filters) {
            if (f.op.equals("!=") || f.op.startsWith(">")) {
                inequalities.add(f.field);
            }
        }
        for (Order o : orders) {
            inequalities.remove(o.field);
        }
        for (String field : inequalities) {
            sort.add(new Order(field, descending));
        }
        sort.add(new Order(DOCUMENT_ID, descending));
        return sort;
    }

    private static List<Object> key(DocumentSnapshot snapshot, List<Order> sort) {
        List<Object> key = new ArrayList<>();
        for (Order o : sort) {
            key.add(o.field.equals(DOCUMENT_ID) ? snapshot.getId() : snapshot.get(o.field));
        }
        return key;
    }

    private static List<Object> boundKey(Bound bound, List<Order> sort) {
        return bound.snapshot != null ? key(bound.snapshot, sort) : bound.values;
    }

    // compares over the shorter of the two keys, each field in its direction
    private static int compare(List<Object> a, List<Object> b, List<Order> sort) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = Values.compare(a.get(i), b.get(i));
            if (c != 0) {
                return sort.get(i).descending ? -c : c;
            }
        }
        return 0;
    }

    private static final class Filter {
        final String field;
        final String[] path;
        final String op;
        final Object value;

        Filter(String field, String op, Object value) {
            this.field = field;
            this.path = field.split("\\.");
            this.op = op;
            this.value = value;
        }

        boolean matches(Object v) {
            if (v == Values.MISSING) {
                return false;
            }
            switch (op) {
                case "==":
                    return Values.equal(v, value);
                case "!=":
                    return v != null && !Values.equal(v, value);
                case "in":
                    return contains((List<?>) value, v);
                case "array-contains":
                    return v instanceof List && contains((List<?>) v, value);
                case "array-contains-any":
                    if (v instanceof List) {
                        for (Object item : (List<?>) value) {
                            if (contains((List<?>) v, item)) {
                                return true;
                            }
                        }
                    }
                    return false;
                case ">":
                    return Values.sameKind(v, value) && Values.compare(v, value) > 0;
                case ">=":
                    return Values.sameKind(v, value) && Values.compare(v, value) >= 0;
                default:
                    throw new IllegalStateException(op);
            }
        }

        private static boolean contains(List<?> list, Object value) {
            for (Object item : list) {
                if (Values.equal(item, value)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class Order {
        final String field;
        final String[] path;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.path = field.split("\\.");
            this.descending = descending;
        }
    }

    private static final class Bound {
        final DocumentSnapshot snapshot;
        final List<Object> values;
        final boolean inclusive;

        Bound(DocumentSnapshot snapshot, List<Object> values, boolean inclusive) {
            this.snapshot = snapshot;
            this.values = values;
            this.inclusive = inclusive;
        }
    }
}
