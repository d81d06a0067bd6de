/*
 * Base screen for each activity that works on one stored device. The device is loaded in onCreate
 * by the bssid extra or from saved state, and every getter reads from it. On resume it checks that
 * the phone is on that device's wifi. If not, it opens WifiConnectActivity; otherwise it listens
 * for wifi state broadcasts, and each broadcast schedules a StatusChecker run that reopens the
 * connect screen when the link drops. The connectPending flag, shared by onResume and
 * StatusChecker, keeps broadcast-driven checks from opening the connect screen twice. Local
 * broadcasts let any screen close the device screens, either back to MainActivity or out of the
 * device flow entirely.
 */
package com.ralledor.cardvr.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.ui.BaseActivity;

import java.util.regex.Pattern;

/**
 * use device bssid as params
 */
public class BaseDeviceActivity extends BaseActivity {
    /**
     * The record every getter reads; set in onCreate and replaced by reloadDevice.
     */
    private DBDevice device;
    /**
     * Lookup key for the device, written to saved state so a recreated activity reloads the same
     * record.
     */
    private String bssid;
    private LocalBroadcastManager localBroadcastManager;

    private DeviceDbService deviceManager;
    /**
     * Set once the connect screen has been opened for a lost link, and cleared only by a forced
     * check that finds the phone connected; unforced checks skip opening the screen while it is
     * set.
     */
    private boolean connectPending;
    /**
     * Only the first resume checks the link directly; later resumes go through a delayed forced
     * StatusChecker run.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralledor.cardvr.backto.main");
        filter.addAction("com.ralledor.cardvr.backto.app");
        localBroadcastManager.registerReceiver(navigationReceiver, filter);
        deviceManager = DeviceDbService.getInstance(this);

        // Saved state is read first, so after recreation the key written by onSaveInstanceState is
        // used.
        if (savedInstanceState != null) {
            bssid = savedInstanceState.getString("bssid");
        } else {
            bssid = getIntent().getStringExtra("bssid");
        }

        // Precondition: an empty key, or one with no stored device, ends onCreate with
        // IllegalArgumentException, so launchers must pass the extra, as createIntentTo does.
        if (!TextUtils.isEmpty(bssid)
                && (device = deviceManager.loadDevice(bssid)) != null) {
            //OK
        } else {
            LogUtil.debug(bssid + " is not an available device!");
            throw new IllegalArgumentException(bssid + " is not an available device!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WifiConnectActivity is a device screen too, but it skips every link check here.
        if (!(this instanceof WifiConnectActivity)) {

            if (firstResume) {
                // Not on the device's network: open the connect screen, with auto_connect set when
                // launched from MainActivity. Connected: watch wifi broadcasts until the next
                // pause.
                if (!NetworkUtils.isConnectedToBssid(this, getMac())) {
                    Intent intent = createIntentTo(WifiConnectActivity.class);
                    if (this instanceof MainActivity) {
                        intent.putExtra("auto_connect", true);
                    }
                    startActivity(intent);
                    connectPending = true;
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    registerReceiver(wifiStateReceiver, filter);
                    connectPending = false;
                }
            } else {
                // A forced run repeats the first-resume decision after 300 ms; removing any queued
                // run first leaves only one pending.
                statusChecker.setForceCheck(true);
                handler.removeCallbacks(statusChecker);
                handler.postDelayed(statusChecker, 300);
            }
        }
        // Cleared for every subclass, including WifiConnectActivity, so the flag marks only the
        // very first onResume of this instance.
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!(this instanceof WifiConnectActivity)) {
            // A check still pending would register the receiver after this point; the next
            // resume posts a new one.
            handler.removeCallbacks(statusChecker);
            // The receiver is registered only after a check found the phone connected, so it may
            // not be registered here; the exception unregisterReceiver throws in that case is
            // ignored.
            try {
                unregisterReceiver(wifiStateReceiver);
            } catch (Exception e) {
            }
        }
    }

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A burst of wifi broadcasts collapses into one unforced check 500 ms after the last
            // broadcast, because each broadcast removes the queued run before posting a new one.
            statusChecker.setForceCheck(false);
            handler.removeCallbacks(statusChecker);
            handler.postDelayed(statusChecker, 500);
        }
    };

    private StatusChecker statusChecker = new StatusChecker();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("bssid", bssid);
    }

    /**
     * A non-empty alias wins; a null or empty alias falls back to the device name.
     */
    public String getDeviceName() {
        return TextUtils.isEmpty(device.getAlias()) ?
                device.getName()
                : device.getAlias();
    }

    public String getMac() {
        return device.getMac();
    }

    public String getSsid() {
        return device.getSsid();
    }

    public String getModel() {
        return device.getModel();
    }

    public String getFWversion() {
        return device.getFWversion();
    }

    public DBDevice getDevice() {
        return device;
    }

    /**
     * Writes the current record and keeps whatever saveDevice returns as the new device.
     */
    public void reloadDevice() {
        device = deviceManager.saveDevice(device);
    }

    /**
     * The device's mac goes into the bssid extra, which the target's onCreate uses to load the
     * same record.
     */
    public Intent createIntentTo(Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("bssid", getMac());
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(navigationReceiver);
    }

    /**
     * Asynchronous: each open device screen except MainActivity finishes once the broadcast is
     * delivered.
     */
    public void sendBackToMain() {
        localBroadcastManager.sendBroadcast(new Intent("com.ralledor.cardvr.backto.main"));
    }

    /**
     * Drops the process network binding and disconnects wifi networks matching the pattern before
     * closing screens. sendBroadcastSync runs the receivers, and so every finish call, before this
     * method returns.
     */
    public void backToApp() {
        NetworkUtils.unbindProcessFromNetwork(this);
        NetworkUtils.disconnectWifi(getApplication(), false, Pattern.compile(".*midr-cardvr-v1.*"));
        localBroadcastManager.sendBroadcastSync(new Intent("com.ralledor.cardvr.backto.app"));
    }

    private BroadcastReceiver navigationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // backto.main keeps MainActivity open, while backto.app closes it as well.
            if ("com.ralledor.cardvr.backto.main".equals(intent.getAction())) {
                if (!(BaseDeviceActivity.this instanceof MainActivity)) {
                    finish();
                }
            } else if ("com.ralledor.cardvr.backto.app".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Checks whether the phone is still connected to the device's wifi and
     * opens the connect screen when it is not.
     */
    public class StatusChecker implements Runnable {

        public StatusChecker() {
        }

        /**
         * True for runs posted by onResume and false for runs posted by wifiStateReceiver.
         */
        private boolean forceCheck;

        public void setForceCheck(boolean forceCheck) {
            this.forceCheck = forceCheck;
        }

        @Override
        public void run() {
            // A forced run also registers the wifi receiver again after onPause removed it, and it
            // clears connectPending when the phone is connected.
            if (forceCheck) {
                if (!NetworkUtils.isConnectedToBssid(BaseDeviceActivity.this, getMac())) {
                    Intent intent = createIntentTo(WifiConnectActivity.class);
                    if (BaseDeviceActivity.this instanceof MainActivity) {
                        intent.putExtra("auto_connect", true);
                    }
                    startActivity(intent);
                    connectPending = true;
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    registerReceiver(wifiStateReceiver, filter);
                    connectPending = false;
                }
            } else {
                // An unforced run never registers anything; it opens the connect screen only when
                // none is pending. Example: two disconnect broadcasts one second apart give two
                // runs, but only the first starts WifiConnectActivity.
                if (!NetworkUtils.isConnectedToBssid(BaseDeviceActivity.this, getMac())) {
                    if (!connectPending) {
                        Intent intent = createIntentTo(WifiConnectActivity.class);
                        startActivity(intent);
                    }
                    connectPending = true;
                }
            }
        }
    }
}
