/*
 * Asks StateRepository.deleteBeforeTime to remove TOC_DATA_ entries relative to the given time, on
 * a new thread so the caller does not wait.
 */
package com.nortazo.mango.service;

import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.repository.StateRepository;

public class LocalTocService {

    private static final LocalTocService INSTANCE = new LocalTocService();

    public static LocalTocService getInstance() {
        return INSTANCE;
    }

    public void cleanBeforeTime(final long beforeTime) {
        try {
            // Each call starts its own thread, and failures inside are only logged, so the caller
            // never learns whether anything was deleted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StateRepository repo = new StateRepository(
                                MyApplication.getAppContext().getApplicationContext()
                        );

                        repo.deleteBeforeTime("TOC_DATA_", beforeTime);
                    } catch (Exception ex) {

                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            }).start();
        } catch (Exception ex) {

            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
