// Stand-in for the Realtime Database's MutableData: the value a transaction reads and sets.
package com.google.firebase.database;

import com.google.firebase.database.local.Values;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** The current value (Map, Long, Double, String, Boolean, List) or null for a missing node. */
    public Object getValue() {
        return Values.deepCopy(value);
    }

    public void setValue(Object value) {
        this.value = Values.toData(value);
    }
}
