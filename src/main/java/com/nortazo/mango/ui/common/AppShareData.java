package com.nortazo.mango.ui.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Flags shared between screens for the life of the process.
 */
public final class AppShareData {
    /**
     * Set once the home screen has shown its first data. It is never reset.
     */
    public static final AtomicBoolean MAIN_SCREEN_LOADED_DONE = new AtomicBoolean(false);
}
