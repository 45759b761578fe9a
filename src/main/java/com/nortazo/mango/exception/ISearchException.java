package com.nortazo.mango.exception;

/**
 * A search or write on the backend failed; wraps the cause.
 */
public class ISearchException extends Exception {

    public ISearchException(Exception cause) {
        super(cause);
    }
}
