package com.nortazo.mango.exception;

/**
 * The backend cannot be used (maintenance, or its configuration could not be read); wraps the
 * cause.
 */
public class IMaintenanceException extends Exception {

    public IMaintenanceException(Exception cause) {
        super(cause);
    }
}
