// Stand-in for Realm's io.realm.Realm (old API): an in-process object store per configuration name, rows read by reflection.
package io.realm;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.annotations.PrimaryKey;

public class Realm implements Closeable {

    /**
     * Stores live only in this process's memory, keyed by configuration name. The real Realm keeps
     * each one in a file on disk.
     */
    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;
    private volatile boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /** Opens the store named by the configuration; configurations with the same name share one store. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        Store store;
        synchronized (STORES) {
            store = STORES.get(configuration.name);
            if (store == null) {
                store = new Store(configuration.schemaVersion);
                STORES.put(configuration.name, store);
            }
        }
        store.open(configuration);
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    /** Runs the transaction holding the store's lock; a failing transaction leaves the rows as they were. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        checkOpen();
        synchronized (store) {
            Map<Class<?>, LinkedHashMap<Object, RealmObject>> before = store.snapshot();
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                store.restore(before);
                throw e;
            }
        }
    }

    /** Inserts a copy of the object, or replaces the row with the same primary key; returns the stored copy. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        checkOpen();
        // This works outside a transaction, whereas the real Realm throws unless a write
        // transaction is open. The copy is shallow, so linked objects and lists stay shared with
        // the argument instead of being copied in too.
        Field key = Store.primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        E copy = Store.copy(object);
        copy.store = store;
        store.put(copy, Store.read(key, copy));
        return copy;
    }

    /** A copy of a row that is not tied to this Realm, so it can be read after the Realm is closed. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        // Any object is accepted, managed or not, and its field values are copied shallowly. The
        // real method rejects unmanaged objects and copies linked objects too.
        checkOpen();
        return Store.copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyFromRealm(object));
        return copies;
    }

    @Override
    public void close() {
        closed = true;
    }

    /**
     * Only this flag is checked. Unlike the real Realm, the stub does not confine an instance to
     * the thread that opened it, and close is not reference-counted across instances.
     */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The rows of one configuration name: per model class, rows by primary key in insertion order. */
    static final class Store {
        private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

        private Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
        private long version;

        Store(long version) {
            this.version = version;
        }

        synchronized void open(RealmConfiguration configuration) {
            if (configuration.schemaVersion < version) {
                throw new IllegalArgumentException("Provided schema version " + configuration.schemaVersion
                        + " is less than last set version " + version + ".");
            }
            if (configuration.schemaVersion > version) {
                if (configuration.migration != null) {
                    // The DynamicRealm handed over only reports a version. The real one lets the
                    // migration edit the schema and rows.
                    configuration.migration.migrate(new DynamicRealm(version), version, configuration.schemaVersion);
                } else if (configuration.deleteRealmIfMigrationNeeded) {
                    tables.clear();
                } else {
                    throw new IllegalStateException("Realm " + configuration.name + " needs to migrate from v"
                            + version + " to v" + configuration.schemaVersion);
                }
                version = configuration.schemaVersion;
            }
        }

        synchronized List<RealmObject> rows(Class<?> clazz) {
            LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
        }

        synchronized void put(RealmObject row, Object key) {
            LinkedHashMap<Object, RealmObject> table = tables.get(row.getClass());
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(row.getClass(), table);
            }
            table.put(key, row);
        }

        synchronized void remove(RealmObject row) {
            LinkedHashMap<Object, RealmObject> table = tables.get(row.getClass());
            RealmObject removed = table == null ? null : table.remove(read(primaryKey(row.getClass()), row));
            if (removed != null) removed.store = null;
        }

        synchronized Map<Class<?>, LinkedHashMap<Object, RealmObject>> snapshot() {
            Map<Class<?>, LinkedHashMap<Object, RealmObject>> copy = new HashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> e : tables.entrySet()) {
                copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            }
            return copy;
        }

        synchronized void restore(Map<Class<?>, LinkedHashMap<Object, RealmObject>> snapshot) {
            tables = snapshot;
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject row : table.values()) row.store = this;
            }
        }

        /** The persisted fields of a model: its own and its superclasses' up to RealmObject, not static or transient. */
        static Map<String, Field> fields(Class<?> clazz) {
            Map<String, Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new LinkedHashMap<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        int mod = f.getModifiers();
                        if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || fields.containsKey(f.getName())) continue;
                        f.setAccessible(true);
                        fields.put(f.getName(), f);
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }

        static Field field(Class<?> clazz, String name) {
            Field f = fields(clazz).get(name);
            if (f == null) throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
            return f;
        }

        static Field primaryKey(Class<?> clazz) {
            for (Field f : fields(clazz).values()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) return f;
            }
            return null;
        }

        static Object read(Field field, Object row) {
            try {
                return field.get(row);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @SuppressWarnings("unchecked")
        static <E extends RealmObject> E copy(E source) {
            try {
                Constructor<?> ctor = source.getClass().getDeclaredConstructor();
                ctor.setAccessible(true);
                E copy = (E) ctor.newInstance();
                for (Field f : fields(source.getClass()).values()) f.set(copy, f.get(source));
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot copy " + source.getClass() + " (needs a no-arg constructor)", e);
            }
        }
    }
}
