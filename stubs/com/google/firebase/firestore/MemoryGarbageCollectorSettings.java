// Stand-in for Cloud Firestore's MemoryGarbageCollectorSettings: common type of the memory cache collectors.
package com.google.firebase.firestore;

public interface MemoryGarbageCollectorSettings {
}
