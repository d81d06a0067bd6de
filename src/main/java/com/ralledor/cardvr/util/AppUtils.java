/*
 * Starts the app's main screen for a chosen device, passing its MAC as the bssid extra and making
 * the launch work from any kind of Context.
 */
package com.ralledor.cardvr.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.ui.activity.MainActivity;

public class AppUtils {

    /**
     * Opens the device's home screen for the stored device with this MAC, and from then on lets
     * the platform manager send the device screens back while the app is in the background.
     */
    public static void openMainActivity(Context context, String mac) {
        // Background listening is switched on before startActivity runs.
        MstarDeviceManager.getInstance(context).listenAppBackGround();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("bssid", mac);
        // Started from the application context by the platform manager.
        if (!(context instanceof Activity)) {
            // A non-Activity Context has no task to start into, and without this flag
            // startActivity throws AndroidRuntimeException.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
