// Stand-in for Cloud Firestore's PersistentCacheSettings: a plain value holder.
package com.google.firebase.firestore;

/**
 * Empty here; the library's builder offers setSizeBytes.
 */
public final class PersistentCacheSettings implements LocalCacheSettings {

    private PersistentCacheSettings() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public PersistentCacheSettings build() {
            return new PersistentCacheSettings();
        }
    }
}
