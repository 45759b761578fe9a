// Stand-in for Cloud Firestore's FirebaseFirestore: an in-memory document store shared by the whole process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.local.Seed;
import com.google.firebase.database.local.Values;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds every collection as documentId -> fields (ids in ascending order). All reads and writes
 * lock this instance. Starts empty, or with the "firestore" section of the seed file (see Seed).
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestoreSettings settings;

    private FirebaseFirestore() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            FirebaseFirestore firestore = new FirebaseFirestore();
            JsonElement seed = Seed.section("firestore");
            if (seed != null) {
                Map<String, Object> byCollection = (Map<String, Object>) Values.fromJson(seed);
                for (Map.Entry<String, Object> collection : byCollection.entrySet()) {
                    TreeMap<String, Map<String, Object>> documents = firestore.documents(collection.getKey());
                    for (Map.Entry<String, Object> document : ((Map<String, Object>) collection.getValue()).entrySet()) {
                        documents.put(document.getKey(), (Map<String, Object>) document.getValue());
                    }
                }
            }
            instance = firestore;
        }
        return instance;
    }

    /** Accepted and kept; the settings choose a local cache, which this store does not have. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    /** Clears the local cache only: the stored documents stay. */
    public Task<Void> clearPersistence() {
        return Tasks.forResult(null);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The documents of a collection; callers hold the lock on this instance. */
    TreeMap<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, k -> new TreeMap<>());
    }
}
