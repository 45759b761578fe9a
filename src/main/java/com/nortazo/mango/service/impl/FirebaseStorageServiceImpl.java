/*
 * Uploads a user's avatar image to Firebase Storage and returns its download URL, through one
 * lazily built shared instance. getInstance stores the storage URL only on the first call, and
 * getStorageReference reads that URL again on every upload. uploadAvatar re-encodes the local file
 * as JPEG, uploads the bytes, then asks for the download URL, waiting on each Task in turn, so it
 * blocks its calling thread.
 */
package com.nortazo.mango.service.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.exception.ISearchException;
import com.nortazo.mango.service.IFirebaseStorageService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

public class FirebaseStorageServiceImpl implements IFirebaseStorageService {

    public static final String USER_AVATARS = "user_avatars";

    private static IFirebaseStorageService INSTANCE;

    private String dbUrl;

    /**
     * A later call with a different dbUrl still returns the first instance; for example
     * getInstance("a") then getInstance("b") yields an instance holding "a".
     */
    public static IFirebaseStorageService getInstance(String dbUrl) {
        if (INSTANCE == null) {
            FirebaseStorageServiceImpl firebaseStorageService = new FirebaseStorageServiceImpl();
            firebaseStorageService.setDbUrl(dbUrl);
            INSTANCE = firebaseStorageService;
        }
        return INSTANCE;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    private StorageReference getStorageReference() {
        return FirebaseStorage.getInstance(this.dbUrl).getReference();
    }

    @Override
    public Optional<Uri> uploadAvatar(Uri uri, String uid) throws ISearchException, IMaintenanceException {
        try {
            StorageReference storageReference = getStorageReference()
                    .child(USER_AVATARS + "/" + uid + "/" + uid + ".jpg");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // decodeFile reads the file path of the Uri; a file that cannot be decoded yields
            // null, and the compress call then throws into the catch below.
            Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            byte[] data = baos.toByteArray();

            Task<UploadTask.TaskSnapshot> uploadTask = storageReference.putBytes(data);

            // The upload must finish before getDownloadUrl is asked, since the object does not
            // exist until then; Tasks.await cannot run on the main thread.
            Tasks.await(uploadTask);

            Uri downloadUri = Tasks.<Uri>await(storageReference.getDownloadUrl());

            return Optional.of(downloadUri);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);

            // Every failure, including a null bitmap or a failed task, is logged and rethrown as
            // ISearchException, so the Optional returned above is never empty.
            throw new ISearchException(e);
        }
    }
}
