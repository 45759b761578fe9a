// Stand-in for the Realtime Database's DatabaseReference: a location in the in-memory tree, with its writes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.local.Values;

import java.util.Map;

/** Every write is done before the returned (already completed) task is handed back. */
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    /** A location below this one; the path may have several segments ("a/b"). */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.concat(path, FirebaseDatabase.split(pathString)));
    }

    /** The last segment of the path, null at the root. */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /** Replaces the node (a null value removes it). Objects are stored through their fields. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    /** Replaces each named child (keys may be paths); a null value removes that child. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        database.update(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.write(path, null);
        return Tasks.forResult(null);
    }

    public void removeValue(CompletionListener listener) {
        database.write(path, null);
        FirebaseDatabase.CALLBACKS.execute(() -> listener.onComplete(null, this));
    }

    /**
     * Runs doTransaction once with the current value, atomically with respect to other writers,
     * stores the result unless aborted, then calls onComplete on the main thread.
     */
    public void runTransaction(Transaction.Handler handler) {
        boolean committed;
        DataSnapshot snapshot;
        synchronized (database) {
            Transaction.Result result = handler.doTransaction(new MutableData(Values.deepCopy(database.read(path))));
            committed = result.isSuccess();
            if (committed) {
                database.write(path, result.value);
            }
            snapshot = new DataSnapshot(this, Values.deepCopy(database.read(path)), false);
        }
        FirebaseDatabase.CALLBACKS.execute(() -> handler.onComplete(null, committed, snapshot));
    }
}
