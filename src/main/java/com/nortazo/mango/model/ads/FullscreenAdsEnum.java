package com.nortazo.mango.model.ads;

/**
 * Kind of full-screen ad shown before opening a book.
 */
public enum FullscreenAdsEnum {
    interstitial,
    none,
    reward,
    reward_interstitial
}
