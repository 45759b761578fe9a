package com.nortazo.mango.model.event;

/**
 * Pushes a favourite-quotation change to the realtime user data status.
 */
public class OnSyncFavouriteQuotationStatusRealtimeEvent {
}
