/*
 * Single-use gate around turning Wi-Fi on: check answers at once, or registers with
 * AppWifiManager, asks WifiManager to enable the radio and arms a timeout. Whichever comes first,
 * onWifiEnabled or the timeout, goes through finish, which reports once, then tears down the other
 * path.
 */
package com.mibetro.midrive.base.service;

import android.os.Handler;
import android.os.Looper;

import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.util.LogUtil;

/**
 * Makes sure Wi-Fi is on and reports once through the callback: true when it is already on or
 * comes on within the timeout, false when it cannot be switched on or the timeout passes first.
 * The callback runs on the main thread, or inside check() when the answer is known at once.
 */
public class WifiStateChecker implements AppWifiManager.WifiStateListener {

    private final static String TAG = WifiStateChecker.class.getSimpleName();

    /**
     * Ten seconds, in milliseconds as handler.postDelayed expects.
     */
    private static final long TIMEOUT = 10 * 1000;

    private AppWifiManager appWifiManager;
    private Callback<Boolean> callback;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first finish; later calls, such as a state broadcast arriving after the timeout,
     * return without reporting again.
     */
    private boolean finished;

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.debug(TAG, "Wifi not enabled in time");
            finish(false);
        }
    };

    public WifiStateChecker(AppWifiManager appWifiManager, Callback<Boolean> callback) {
        this.appWifiManager = appWifiManager;
        this.callback = callback;
    }

    public void check() {
        if (appWifiManager.isWifiEnabled()) {
            finish(true);
            return;
        }
        // Listens before switching on, so a quick WIFI_STATE_CHANGED broadcast is not missed.
        appWifiManager.addWifiStateListener(this);
        if (!appWifiManager.getWifiManager().setWifiEnabled(true)) {
            LogUtil.debug(TAG, "setWifiEnabled refused");
            finish(false);
            return;
        }
        handler.postDelayed(timeoutTask, TIMEOUT);
    }

    @Override
    public void onWifiEnabled() {
        finish(true);
    }

    private void finish(boolean enabled) {
        if (finished) {
            return;
        }
        finished = true;
        // Both the timeout and the listener are released before the callback runs, so nothing
        // fires after the answer.
        handler.removeCallbacks(timeoutTask);
        appWifiManager.removeWifiStateListener(this);
        if (callback != null) {
            callback.accept(enabled);
        }
    }
}
