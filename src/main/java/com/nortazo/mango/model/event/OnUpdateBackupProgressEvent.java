package com.nortazo.mango.model.event;

/**
 * The backup progress changed.
 */
public class OnUpdateBackupProgressEvent {
}
