// Stand-in for Realm's io.realm.RealmQuery (old API): ANDed conditions on a model's fields, evaluated over a snapshot of the store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<Predicate<RealmObject>> conditions = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field field = Realm.Store.field(clazz, fieldName);
        conditions.add(row -> test.test(Realm.Store.read(field, row)));
        return this;
    }

    private static boolean sameNumber(Object v, Number value) {
        if (v == null || value == null) return v == value;
        return v instanceof Number && ((Number) v).longValue() == value.longValue();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, v -> !Objects.equals(v, value));
    }

    /** Case-sensitive prefix match. */
    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(fieldName, v -> v instanceof String && value != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        // In this stub a field that holds no number just fails the test, whereas Realm rejects a
        // numeric condition on a field of another type with an exception.
        return add(fieldName, v -> v instanceof Number && ((Number) v).longValue() <= value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> v instanceof Number && ((Number) v).longValue() >= value);
    }

    @SuppressWarnings("unchecked")
    private List<E> matches() {
        List<E> found = new ArrayList<>();
        for (RealmObject row : store.rows(clazz)) {
            boolean ok = true;
            for (Predicate<RealmObject> c : conditions) {
                if (!c.test(row)) {
                    ok = false;
                    break;
                }
            }
            if (ok) found.add((E) row);
        }
        return found;
    }

    public long count() {
        return matches().size();
    }

    /** The first match in insertion order, or null. */
    public E findFirst() {
        List<E> found = matches();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The results are a snapshot of the matches at this call, whereas Realm's own RealmResults are
     * live and update as the store changes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(matches());
    }

    /** Stable sort on the field's values; nulls come first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        Field field = Realm.Store.field(clazz, fieldName);
        Comparator<E> order = Comparator.comparing(row -> (Comparable) Realm.Store.read(field, row),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        List<E> found = matches();
        found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return new RealmResults<>(found);
    }
}
