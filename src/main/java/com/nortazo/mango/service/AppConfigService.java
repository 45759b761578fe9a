package com.nortazo.mango.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nortazo.mango.service.impl.FirebaseConfigServiceImpl;

import java.util.Map;

/**
 * Startup step of MainActivity: loads the remote settings before the screen is built, starts the
 * periodic cache cleaning, and then lets MainActivity go on.
 */
public class AppConfigService {

    /**
     * Returns at once; the loading runs on a worker thread. The common settings are loaded first,
     * then the copyright condition (review mode), after which the copyright cache check runs and
     * handler receives an empty message. The message is sent also when loading fails, so the app
     * starts offline with the defaults of ConfigCacheService.
     */
    public static void loadWhenStartup(Activity activity, Handler handler) {
        final Context context = activity.getApplicationContext();
        // First use of ConfigCacheService runs its class initialiser, which creates a Handler and
        // so needs a Looper. It happens here, on the main thread, before any worker touches it.
        ConfigCacheService.getInstance();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> commonConfig = new FirebaseConfigServiceImpl().getCommonConfig();
                    if (commonConfig != null) {
                        ConfigCacheService.commonConfig = commonConfig;
                    }
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

                try {
                    new CacheCleanerService(context).runCheck();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }

                try {
                    // Messages handler once the condition is loaded, or has failed, and the
                    // copyright check has run.
                    ConfigCacheService.loadFilterCopyrightCondition(handler, new CopyrightService(context));
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    handler.sendMessage(new Message());
                }
            }
        }).start();
    }
}
