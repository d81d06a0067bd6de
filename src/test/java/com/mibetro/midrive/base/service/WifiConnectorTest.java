/*
 * Checks that WifiConnector reports a failed connect exactly once, both when there is no network
 * to join and when a saved network drops before it connects. Each callback is recorded as
 * "connected/state" in results. The test runs the paused main looper while the connector's worker
 * runs, and Robolectric's WifiManager and ConnectivityManager shadows supply saved networks and
 * connectivity state. setUp clears the AppWifiManager singleton so each test builds one on its own
 * application.
 */
package com.mibetro.midrive.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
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
    /**
     * Each callback adds one string such as "false/4"; exactly one entry per connect attempt is
     * expected.
     */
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
    public void reportsFailureOnceWhenTheNetworkIsNotJoined() {
        // No saved network and no password: there is nothing to join.
        connector.connect(SSID, null);
        // The result comes from the worker thread, so the looper is idled and the thread yields
        // until a result appears or 5 s pass.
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
        // The connectivity change is applied only after the timeout is queued, so the following
        // clock advance really runs it.
        awaitConnectRequested();
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        mainLooper.idleFor(Duration.ofSeconds(20)); // past the 15 s timeout
        // A single result shows the disconnect and the timeout together produce one report, not
        // two.
        assertEquals(Collections.singletonList("false/3"), results);
    }

    private void saveNetwork(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        // The SSID is stored in double quotes, as WifiConfiguration expects for a plain-text name.
        configuration.SSID = "\"" + ssid + "\"";
        // addNetwork returns the new network's id, or -1 if the shadow refused it.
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
}
