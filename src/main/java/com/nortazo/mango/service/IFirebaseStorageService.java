package com.nortazo.mango.service;

import android.net.Uri;

import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.exception.ISearchException;

import java.util.Optional;

/**
 * File uploads to the storage bucket.
 */
public interface IFirebaseStorageService {

    /**
     * Uploads the image at uri as the avatar of user uid and returns its download URL.
     */
    Optional<Uri> uploadAvatar(Uri uri, String uid) throws ISearchException, IMaintenanceException;
}
