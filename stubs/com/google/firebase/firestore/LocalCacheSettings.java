// Stand-in for Cloud Firestore's LocalCacheSettings: common type of the cache settings.
package com.google.firebase.firestore;

public interface LocalCacheSettings {
}
