/*
 * Checks that WifiStateChecker turns Wi-Fi on and reports through its callback exactly once. It
 * reports true when a WIFI_STATE_CHANGED broadcast says ENABLED, and false when enabling is
 * refused or no ENABLED broadcast comes within 10 s. Broadcasts are sent by hand and delivered by
 * running the paused main looper, and results collects every callback. setUp clears the
 * AppWifiManager singleton and switches Wi-Fi off before each test.
 */
package com.mibetro.midrive.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiStateCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        // AppWifiManager is a process singleton; each test gets one registered on its own application.
        ReflectionHelpers.setStaticField(AppWifiManager.class, "instance", null);
        // WifiConnectActivity only runs the checker when Wi-Fi is off.
        wifiManager.setWifiEnabled(false);
    }

    @Test
    public void turnsWifiOnAndReportsOnce() {
        newChecker().check();
        // check() has already asked the WifiManager shadow to enable Wi-Fi before any broadcast
        // arrives.
        assertTrue(wifiManager.isWifiEnabled());

        sendWifiState(WifiManager.WIFI_STATE_ENABLING);
        mainLooper.idle();
        // ENABLING is an intermediate state and brings no result.
        assertEquals(Collections.emptyList(), results);

        sendWifiState(WifiManager.WIFI_STATE_ENABLED);
        mainLooper.idleFor(Duration.ofSeconds(15)); // past the 10 s timeout
        // Running past the timeout after the ENABLED report adds no second, false result.
        assertEquals(Collections.singletonList(true), results);
    }

    @Test
    public void reportsFalseOnceWhenWifiIsRefusedOrTooSlow() {
        // The phone refuses to switch Wi-Fi on (as Android 10+ does for apps).
        shadowOf(wifiManager).setWifiModifiable(false);
        newChecker().check();
        mainLooper.idleFor(Duration.ofSeconds(15));
        // Refused enabling gives one false; the 15 s advance shows no further result follows.
        assertEquals(Collections.singletonList(false), results);

        // Switched on, but no ENABLED broadcast within 10 s; a late one changes nothing.
        results.clear();
        shadowOf(wifiManager).setWifiModifiable(true);
        newChecker().check();
        // Exactly 10 s of looper time reaches the timeout before the broadcast is sent.
        mainLooper.idleFor(Duration.ofSeconds(10));
        sendWifiState(WifiManager.WIFI_STATE_ENABLED);
        mainLooper.idle();
        // The late ENABLED broadcast leaves the single false from the timeout.
        assertEquals(Collections.singletonList(false), results);
    }

    /** As WifiConnectActivity.enableWifi creates it. */
    private WifiStateChecker newChecker() {
        return new WifiStateChecker(AppWifiManager.getInstance(app), results::add);
    }

    private void sendWifiState(int state) {
        // The state travels as the EXTRA_WIFI_STATE extra, which is where the checker's receiver
        // is expected to read it.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }
}
