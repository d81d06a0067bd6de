package com.mibetro.midrive.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.mibetro.midrive.base.util.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    private static final String SSID = "CarDVR_01";

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final List<String> results = new ArrayList<>();
    private WifiConnector connector;

    @Before
    public void setUp() {
        // AppWifiManager is a process singleton; each test gets one registered on its own application.
        ReflectionHelpers.setStaticField(AppWifiManager.class, "instance", null);
        // As WifiConnectActivity.connectToDevice creates it.
        connector = new WifiConnector(AppWifiManager.getInstance(app), (connected, state) -> results.add(connected + "/" + state));
    }

    @Test
    public void joinsSavedNetworkByNameAndReportsOnce() {
        saveNetwork(SSID);
        connector.connect(SSID, null);
        awaitConnectRequested();

        // Another network coming up is not the one asked for.
        announceConnected("HomeNet", "11:22:33:44:55:66");
        mainLooper.idle();
        assertEquals(Collections.emptyList(), results);

        announceConnected(SSID, "AA:BB:CC:DD:EE:FF");
        mainLooper.idleFor(Duration.ofSeconds(20)); // past the 15 s timeout
        assertEquals(Collections.singletonList("true/0"), results);
        // The activity then checks the device's BSSID, whatever its letter case.
        assertTrue(NetworkUtils.isConnectedToBssid(app, "aa:bb:cc:dd:ee:ff"));
    }

    @Test
    public void reportsFailureOnceWhenTheNetworkIsNotJoined() {
        // No saved network and no password: there is nothing to join.
        connector.connect(SSID, null);
        long deadline = System.currentTimeMillis() + 5000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            mainLooper.idle();
            Thread.yield();
        }
        assertEquals(Collections.singletonList("false/4"), results);

        // Saved network, the join is requested but Wi-Fi drops; WifiInfo still names the network.
        results.clear();
        saveNetwork(SSID);
        connector.connect(SSID, null);
        awaitConnectRequested();
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        mainLooper.idleFor(Duration.ofSeconds(20)); // past the 15 s timeout
        assertEquals(Collections.singletonList("false/3"), results);
    }

    private void saveNetwork(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        assertTrue(wifiManager.addNetwork(configuration) >= 0);
    }

    /** Waits until the worker's connect request has armed the connection timeout. */
    private void awaitConnectRequested() {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            assertTrue("no connect request", System.currentTimeMillis() < deadline);
            mainLooper.idle();
            Thread.yield();
        } while (mainLooper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis());
    }

    /** What the phone does once it is on a network: connection info, connectivity, broadcast. */
    private void announceConnected(String ssid, String bssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setBSSID(bssid);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiManager.EXTRA_BSSID, bssid)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, wifiInfo));
    }
}
