/*
 * Helpers shared by the device tests. startDevice runs a DashcamServer and writes its host and an
 * event port into the app's preferences. joinWifi makes the shadowed Wi-Fi and connectivity
 * services report a connected network and sends the network-state broadcast. waitFor runs due
 * main-looper tasks without moving the clock until a condition holds, and app tests in other
 * packages use it too.
 */
package com.ralledor.cardvr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.mibetro.midrive.base.util.PrefsUtil;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.stub.DashcamServer;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

/** The phone's side of a test against the dashcam stand-in. */
public final class DeviceTestSupport {
    /**
     * The network that MstarDeviceManagerTest and DeviceHomeTest join and bind as the dashcam's;
     * another SSID and BSSID do not count as connected.
     */
    public static final String SSID = "midr-cardvr-v1-0A1B";
    public static final String BSSID = "aa:bb:cc:00:1a:1b";

    private DeviceTestSupport() {
    }

    /** Starts the stand-in on a free port and points the app's device settings at it. */
    public static DashcamServer startDevice(Context context, File folder) throws Exception {
        // Port 0 lets the system pick a free TCP port for the server.
        DashcamServer device = new DashcamServer(0, folder);
        int eventPort;
        // A UDP socket bound to port 0 gets a free port number. It is closed at once so the server
        // can send its events on that port.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            eventPort = socket.getLocalPort();
        }
        device.setEventPort(eventPort);
        device.start();
        // The app reads the device's host and event port from these preference keys, so they are
        // written only after the server is up.
        PrefsUtil.putValue(context, ApiUrls.HOST_KEY, device.getHost());
        PrefsUtil.putValue(context, ApiUrls.EVENT_PORT_KEY, eventPort);
        return device;
    }

    /** What the phone does once it is on a Wi-Fi network: connection info, connectivity, broadcast. */
    public static void joinWifi(Context context, String ssid, String bssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connection info, the active network and the broadcast below all carry the same SSID
        // and BSSID, so every way the app checks the network agrees.
        wifiManager.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setBSSID(bssid);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);
        // The broadcast carries the same NetworkInfo, BSSID and WifiInfo the managers now report.
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiManager.EXTRA_BSSID, bssid)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, wifiInfo));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    public static void waitFor(BooleanSupplier condition) {
        // A 10 000 ms real-time deadline. idle() runs only tasks already due, so delayed tasks
        // wait until a caller moves the clock; yielding lets server threads answer.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
