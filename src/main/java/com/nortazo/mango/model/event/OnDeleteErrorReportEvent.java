package com.nortazo.mango.model.event;

/**
 * An error report was deleted; the cached report history is dropped.
 */
public class OnDeleteErrorReportEvent {
}
