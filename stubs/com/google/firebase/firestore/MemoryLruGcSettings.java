// Stand-in for Cloud Firestore's MemoryLruGcSettings: a plain value holder.
package com.google.firebase.firestore;

/**
 * Stores the size; the library's getSizeBytes() getter is absent here.
 */
public final class MemoryLruGcSettings implements MemoryGarbageCollectorSettings {

    private final long sizeBytes;

    private MemoryLruGcSettings(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private long sizeBytes;

        private Builder() {
        }

        public Builder setSizeBytes(long size) {
            this.sizeBytes = size;
            return this;
        }

        public MemoryLruGcSettings build() {
            return new MemoryLruGcSettings(sizeBytes);
        }
    }
}
