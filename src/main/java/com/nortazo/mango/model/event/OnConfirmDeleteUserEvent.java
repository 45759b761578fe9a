package com.nortazo.mango.model.event;

/**
 * The user confirmed the deletion of the account.
 */
public class OnConfirmDeleteUserEvent {
}
