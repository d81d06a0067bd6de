/*
 * Tracks the device's Wi-Fi connection for the app and passes system Wi-Fi broadcasts on to
 * listener lists. One instance, made on the first getInstance call, registers itself as a receiver
 * on the application context. If Wi-Fi is already connected at that point, it also records the
 * current SSID. onReceive then keeps connectedSsid current from network-state broadcasts and tells
 * connection listeners when their SSID connects or a saved network for it is disabled for an
 * authentication failure. It also forwards Wi-Fi-enabled and scan-result events.
 */
package com.mibetro.midrive.base.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.base.util.ReflectUtils;

import java.util.ArrayList;
import java.util.List;

public class AppWifiManager extends BroadcastReceiver {
    private static final String LOG_TAG = AppWifiManager.class.getSimpleName();

    /**
     * Created lazily by getInstance; later calls reuse it and ignore the context they pass.
     */
    private static AppWifiManager instance;
    private Context context;
    private WifiManager wifiManager;

    private List<WifiStateListener> wifiStateListeners = new ArrayList<>();
    private List<ScanResultListener> scanResultListeners = new ArrayList<>();
    private List<ConnectionListener> connectionListeners = new ArrayList<>();
    private List<SsidChangeListener> ssidListeners = new ArrayList<>();

    /**
     * Raw SSID as WifiInfo reports it, which may include surrounding double quotes; null while
     * disconnected. getSsid gives the unquoted form.
     */
    private String connectedSsid;

    /**
     * Fallback action strings used when the static block cannot read the matching hidden
     * WifiManager constants.
     */
    public static String configuredNetworksChangedAction = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
    public static String linkConfigurationChangedAction = "android.net.wifi.LINK_CONFIGURATION_CHANGED";
    /**
     * Stays Integer.MAX_VALUE if the reflective read fails, in which case the password-failure
     * check in onReceive only matches a disableReason of that same value.
     */
    public static int disabledAuthFailureReason = Integer.MAX_VALUE;

    // hidden framework constants, read by reflection where available
    static {
        // The field initializers above run before this block, so any read that throws leaves that
        // field at its initial value.
        try {
            configuredNetworksChangedAction = (String) ReflectUtils.getFieldValue(WifiManager.class.getName(), null, "CONFIGURED_NETWORKS_CHANGED_ACTION");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            linkConfigurationChangedAction = (String) ReflectUtils.getFieldValue(WifiManager.class.getName(), null, "LINK_CONFIGURATION_CHANGED_ACTION");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            disabledAuthFailureReason = (Integer) ReflectUtils.getFieldValue(WifiConfiguration.class.getName(), null, "DISABLED_AUTH_FAILURE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first caller's context decides which application context is held; context arguments on
     * later calls are never used.
     */
    public static AppWifiManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppWifiManager(context);
        }
        return instance;
    }

    private AppWifiManager(Context context) {
        // Holding the application context rather than the caller's keeps the receiver registration
        // independent of any single activity's lifetime.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // These two actions are whatever strings the static block settled on, reflected or
        // fallback.
        intentFilter.addAction(configuredNetworksChangedAction);
        intentFilter.addAction(linkConfigurationChangedAction);
        this.context.registerReceiver(this, intentFilter);

        // Checks whether Wi-Fi is connected right now so connectedSsid is right before the first
        // broadcast arrives; each early return below leaves it null.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // API 21 and up look through every network for a connected one of Wi-Fi type; older
            // versions ask for the Wi-Fi NetworkInfo directly.
            Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks == null) {
                return;
            }
            boolean isWifiConnected = false;
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isConnected()) {
                    isWifiConnected = true;
                    break;
                }
            }
            if (!isWifiConnected) {
                return;
            }
        } else {
            NetworkInfo wifiinfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiinfo == null) {
                return;
            }
            if (!wifiinfo.isConnected()) {
                return;
            }
        }
        // No SsidChangeListener can be registered yet at this point, so this only sets
        // connectedSsid and logs.
        updateConnectedSsid(wifiManager.getConnectionInfo());
    }

    public Context getContext() {
        return context;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Stores the raw SSID, or null when there is no info or its SSID is empty, then hands SSID
     * listeners the unquoted value from getSsid.
     */
    private void updateConnectedSsid(WifiInfo wifiInfo) {
        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
            connectedSsid = wifiInfo.getSSID();
            LogUtil.debug(LOG_TAG, "Wifi connected " + connectedSsid);
        } else {
            connectedSsid = null;
            LogUtil.debug(LOG_TAG, "Wifi disconnected!");
        }
        // Iterates over a copy so a listener that adds or removes listeners inside its callback
        // does not cause a ConcurrentModificationException; every dispatch below does the same.
        List<SsidChangeListener> tempListeners = new ArrayList<>();
        tempListeners.addAll(ssidListeners);
        for (SsidChangeListener listener : tempListeners) {
            listener.onSsidChanged(getSsid());
        }
    }

    /**
     * Strips one pair of surrounding double quotes, so a stored value written with quote marks
     * around Home returns Home, an unquoted value is returned unchanged, and null or empty returns
     * null.
     */
    public String getSsid() {
        if (!TextUtils.isEmpty(connectedSsid)) {
            if (connectedSsid.startsWith("\"") && connectedSsid.endsWith("\"")) {
                return connectedSsid.substring(1, connectedSsid.length() - 1);
            }
            return connectedSsid;
        } else {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo netinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            LogUtil.debug(LOG_TAG, netinfo.getState() + " " +
                    netinfo.getDetailedState() + " " + netinfo.getReason() + " " + (wifiInfo != null ? wifiInfo.getSSID() : ""));
            // Only network info of Wi-Fi type is acted on; other types fall through with no
            // effect.
            if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (netinfo.isConnected()) {
                    updateConnectedSsid(wifiInfo);
                    List<ConnectionListener> tempListeners = new ArrayList<>();
                    tempListeners.addAll(connectionListeners);
                    for (ConnectionListener listener : tempListeners) {
                        // Matching compares the raw connectedSsid, quotes included, with each
                        // listener's own SSID through NetworkUtils.isSsidMatch.
                        if (NetworkUtils.isSsidMatch(connectedSsid, listener.getSsid())) {
                            listener.onConnected();
                        }
                    }
                } else {
                    // Intermediate states such as CONNECTING or DISCONNECTING leave the stored
                    // SSID alone; only a full DISCONNECTED clears it and notifies SSID listeners
                    // with null.
                    if (netinfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        updateConnectedSsid(null);
                    }
                }
            }
        } else if (configuredNetworksChangedAction.equals(intent.getAction()) || linkConfigurationChangedAction.equals(intent.getAction())) {
            // For each connection listener, finds the first saved network whose SSID matches and
            // reads its hidden disableReason by reflection.
            List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
            List<ConnectionListener> tempListeners = new ArrayList<>();
            tempListeners.addAll(connectionListeners);
            for (ConnectionListener listener : tempListeners) {
                if (wifiConfigurationList != null) {
                    for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
                        if (NetworkUtils.isSsidMatch(wifiConfiguration.SSID, listener.getSsid())) {
                            try {
                                int disableReason = (Integer) ReflectUtils.getFieldValue(WifiConfiguration.class.getName(), wifiConfiguration, "disableReason");
                                if (disableReason == disabledAuthFailureReason) {
                                    LogUtil.debug(LOG_TAG, listener.getSsid() + " password_failure");
                                    listener.onPasswordFailure();
                                    // Returning here ends handling of the whole broadcast, so
                                    // listeners after the first one told of a password failure are
                                    // not checked this time.
                                    return;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            // Only the first matching saved network is examined per listener,
                            // whether its reason matched or the reflective read failed.
                            break;
                        }
                    }
                }
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as WIFI_STATE_UNKNOWN; only WIFI_STATE_ENABLED reaches
            // listeners, so disabling and every other state is dropped.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                List<WifiStateListener> tempListeners = new ArrayList<>();
                tempListeners.addAll(wifiStateListeners);
                for (WifiStateListener listener : tempListeners) {
                    listener.onWifiEnabled();
                }
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            List<ScanResultListener> tempListeners = new ArrayList<>();
            tempListeners.addAll(scanResultListeners);
            for (ScanResultListener listener : tempListeners) {
                // getScanResults is called again for each listener, so each receives its own
                // fetched list.
                listener.onScanResults(wifiManager.getScanResults());
            }
        }
    }

    /**
     * Plain list operations: a listener added twice is called twice, and remove drops a single
     * occurrence found by equals.
     */
    public void addWifiStateListener(WifiStateListener listener) {
        wifiStateListeners.add(listener);
    }

    public void removeWifiStateListener(WifiStateListener listener) {
        wifiStateListeners.remove(listener);
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    public interface WifiStateListener {
        void onWifiEnabled();
    }

    public interface ScanResultListener {
        void onScanResults(List<ScanResult> scanResults);
    }

    /**
     * getSsid names the network this listener waits for; onReceive compares it with the connected
     * SSID and with saved networks' SSIDs.
     */
    public interface ConnectionListener {
        void onConnected();

        void onPasswordFailure();

        String getSsid();
    }

    public interface SsidChangeListener {
        void onSsidChanged(String ssid);
    }
}
