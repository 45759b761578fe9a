package com.nortazo.mango.model.event;

/**
 * Asks an open table-of-contents/filter dialog to close itself.
 */
public class CloseTocDialogEvent {
}
