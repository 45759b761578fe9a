// Stand-in for the Realtime Database's ServerValue: the increment marker, applied when the write is stored.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    static final String KEY = ".sv";
    static final String INCREMENT = "increment";

    /** Adds delta to the stored number (a missing or non-numeric value counts as 0). */
    public static Object increment(long delta) {
        Map<String, Object> marker = Collections.singletonMap(INCREMENT, delta);
        return Collections.singletonMap(KEY, marker);
    }
}
