// Stand-in for Cloud Firestore's MemoryCacheSettings: a plain value holder.
package com.google.firebase.firestore;

/**
 * Stores the collector settings; the library's getGarbageCollectorSettings() getter is absent
 * here.
 */
public final class MemoryCacheSettings implements LocalCacheSettings {

    private final MemoryGarbageCollectorSettings gcSettings;

    private MemoryCacheSettings(MemoryGarbageCollectorSettings gcSettings) {
        this.gcSettings = gcSettings;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private MemoryGarbageCollectorSettings gcSettings;

        private Builder() {
        }

        public Builder setGcSettings(MemoryGarbageCollectorSettings gcSettings) {
            this.gcSettings = gcSettings;
            return this;
        }

        public MemoryCacheSettings build() {
            return new MemoryCacheSettings(gcSettings);
        }
    }
}
