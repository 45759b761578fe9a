// Stand-in for Cloud Storage's StorageReference: one object path of a bucket, stored as a file.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A path below this one; it may have several segments ("a/b/c.jpg"). */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(part);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    /** Stores the bytes at this path, replacing what was there. */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        synchronized (storage) {
            try {
                File file = file();
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), bytes);
                return Tasks.forResult(new UploadTask.TaskSnapshot(bytes.length));
            } catch (IOException e) {
                return Tasks.forException(new StorageException("An unknown error occurred", StorageException.ERROR_UNKNOWN, e));
            }
        }
    }

    /** A file: URL that reads the stored bytes; fails when nothing was uploaded at this path. */
    public Task<Uri> getDownloadUrl() {
        synchronized (storage) {
            File file = file();
            if (path.isEmpty() || !file.isFile()) {
                return Tasks.forException(new StorageException("Object does not exist at location.",
                        StorageException.ERROR_OBJECT_NOT_FOUND, null));
            }
            return Tasks.forResult(Uri.fromFile(file));
        }
    }

    private File file() {
        return new File(storage.folder, path);
    }
}
