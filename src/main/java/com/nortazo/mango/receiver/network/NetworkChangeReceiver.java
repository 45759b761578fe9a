package com.nortazo.mango.receiver.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nortazo.mango.model.event.OnNoInternetEvent;
import com.nortazo.mango.ui.common.EventBusUtils;

/**
 * Registered by MyApplication for Wi-Fi and connectivity broadcasts. It keeps the last known
 * state in hasInternet and posts OnNoInternetEvent when that state flips, so every screen with a
 * no-internet bar shows or hides it.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Starts true, so the app counts as online until a broadcast or a check says otherwise.
     */
    public static volatile boolean hasInternet = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean connected = checkInternet(context);
            if (connected != hasInternet) {
                hasInternet = connected;
                EventBusUtils.post(new OnNoInternetEvent(!connected));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static boolean isNoInternet() {
        return !hasInternet;
    }

    /**
     * True when the active network is connected. This only reads the state; callers store it in
     * hasInternet themselves.
     */
    public static boolean checkInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
