// Stand-in for Cloud Firestore's SetOptions: chooses a merging set().
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /** set() then creates the document if needed and deep-merges the given fields into it. */
    public static SetOptions merge() {
        return MERGE;
    }
}
