// Stand-in for Cloud Firestore's AggregateSource: where an aggregation is computed (here always the in-memory store).
package com.google.firebase.firestore;

public enum AggregateSource {
    SERVER
}
