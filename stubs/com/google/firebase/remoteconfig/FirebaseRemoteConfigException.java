// Stand-in for Remote Config's FirebaseRemoteConfigException: the error handed to ConfigUpdateListener.onError.
package com.google.firebase.remoteconfig;

import com.google.firebase.FirebaseException;

public class FirebaseRemoteConfigException extends FirebaseException {

    public FirebaseRemoteConfigException(String detailMessage) {
        super(detailMessage);
    }
}
