package com.nortazo.mango;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity in the foreground, for code that runs outside any screen (the reading
 * progress push needs one as its lifecycle owner). The reference is weak, so a finished activity
 * is not kept alive.
 */
public class MyActivityTracker {

    private static volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static void init(MyApplication application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the tracked activity is forgotten; another one may already be in front.
                if (currentActivity.get() == activity) {
                    currentActivity = new WeakReference<>(null);
                }
            }
        });
    }

    /**
     * The last resumed activity that is not destroyed yet, or null.
     */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
