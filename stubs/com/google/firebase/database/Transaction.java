// Stand-in for the Realtime Database's Transaction: the handler and result types of runTransaction.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private final boolean success;
        final Object value;

        private Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /** Stores the data's value. */
    public static Result success(MutableData resultData) {
        return new Result(true, resultData.value);
    }

    /** Leaves the node unchanged. */
    public static Result abort() {
        return new Result(false, null);
    }
}
