package com.nortazo.mango.model;

/**
 * Where an error log comes from.
 */
public enum ErrorLogType {
    login
}
