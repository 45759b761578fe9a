package com.nortazo.mango.model.event;

/**
 * A new error report was sent; the cached report history is dropped.
 */
public class OnNewErrorReportEvent {
}
