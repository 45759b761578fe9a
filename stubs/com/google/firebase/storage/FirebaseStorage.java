// Stand-in for Cloud Storage's FirebaseStorage: a bucket kept as files in a temporary folder of this process.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Each bucket URL gets its own folder under java.io.tmpdir; it starts empty in every process. */
public class FirebaseStorage {

    private static final Map<String, FirebaseStorage> INSTANCES = new HashMap<>();
    private static File base;

    final File folder;

    private FirebaseStorage(File folder) {
        this.folder = folder;
    }

    public static synchronized FirebaseStorage getInstance(String url) {
        FirebaseStorage storage = INSTANCES.get(url);
        if (storage == null) {
            try {
                if (base == null) {
                    base = Files.createTempDirectory("firebase-storage").toFile();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create the storage folder", e);
            }
            storage = new FirebaseStorage(new File(base, String.valueOf(url).replaceAll("[^A-Za-z0-9._-]", "_")));
            INSTANCES.put(url, storage);
        }
        return storage;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
