package com.nortazo.mango.model.event;

/**
 * A page of book snaps finished loading.
 */
public class OnLoadMoreDoneEvent {
}
