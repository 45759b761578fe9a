// Stand-in for Cloud Firestore's FirebaseFirestoreSettings: a plain value holder.
package com.google.firebase.firestore;

/**
 * Stores the cache settings; the library's getCacheSettings() getter is absent here.
 */
public final class FirebaseFirestoreSettings {

    private final LocalCacheSettings cacheSettings;

    private FirebaseFirestoreSettings(Builder builder) {
        this.cacheSettings = builder.cacheSettings;
    }

    public static final class Builder {
        private LocalCacheSettings cacheSettings;

        public Builder() {
        }

        public Builder setLocalCacheSettings(LocalCacheSettings settings) {
            this.cacheSettings = settings;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
