/*
 * Drives the connection screens under Robolectric while DeviceTestSupport.joinWifi moves the phone
 * between a home network and the device's network. The test first walks the guide's step two and
 * ConectErrorActivity back onto the device's network. It then opens WifiConnectActivity for a
 * stored device, first without and then with "auto_connect". setUp clears three process singletons
 * so that each test builds them on its own application. Each screen is built from the intent the
 * screen before it started, so extras such as "userId" pass along as they do in the app.
 */
package com.ralledor.cardvr.ui.activity;

import static android.os.Looper.getMainLooper;
import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.mibetro.midrive.base.service.AppWifiManager;
import com.ralledor.cardvr.DeviceTestSupport;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.ui.activity.guide.BindActivity;
import com.ralledor.cardvr.ui.activity.guide.ConectErrorActivity;
import com.ralledor.cardvr.ui.activity.guide.StepTwoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectActivityTest {
    private static final String USER = "user-1";
    /**
     * A network name other than SSID, joined with a BSSID other than the device's, so every screen
     * sees the phone off the device's network.
     */
    private static final String HOME = "HomeNet";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed Wi-Fi manager of the test application; the auto-connect part adds a saved
     * network to it and reads back its last enabled network.
     */
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() {
        // Process singletons: each test gets ones made on its own application.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
        ReflectionHelpers.setStaticField(AppWifiManager.class, "instance", null);
    }

    @Test
    public void offTheDeviceNetworkTheScreensNameTheNetworkAndGetThePhoneBackOnIt() {
        DeviceTestSupport.joinWifi(app, HOME, "11:22:33:44:55:66");

        // Guide: back from the settings on another network, the error screen names it and checks again on return.
        ActivityController<StepTwoActivity> stepTwo = Robolectric.buildActivity(StepTwoActivity.class,
                new Intent(app, StepTwoActivity.class).putExtra("userId", USER)).setup();
        // Opens the Wi-Fi settings; the lifecycle round trip below acts as the user coming back
        // from them.
        stepTwo.get().findViewById(R.id.goto_connect).performClick();
        stepTwo.pause().stop().restart().start().resume();
        // Three seconds of looper clock let the check made on return run and start the error
        // screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        ActivityController<ConectErrorActivity> error = Robolectric.buildActivity(ConectErrorActivity.class,
                nextStarted(stepTwo.get(), ConectErrorActivity.class)).setup();
        assertEquals(app.getString(R.string.midr_v1_guide_connect_current_wifi, HOME), text(error.get(), R.id.current_wifi));
        error.get().findViewById(R.id.goto_connect).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(error.get()).getNextStartedActivity().getAction());
        // The phone joins the device's network while the screen is stopped, so the restart is the
        // return from the settings.
        error.pause().stop();
        DeviceTestSupport.joinWifi(app, SSID, BSSID);
        error.restart().start().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The error screen hands the user on to binding with the same "userId" it got from step
        // two.
        assertEquals(USER, nextStarted(error.get(), BindActivity.class).getStringExtra("userId"));

        // A stored device's screens, off its network.
        DeviceTestSupport.joinWifi(app, HOME, "11:22:33:44:55:66");
        // A device bound to USER whose mac is the BSSID that the intent below names under "bssid".
        DBDevice device = new DBDevice();
        device.setMac(BSSID);
        device.setSsid(SSID);
        device.setName("dashcam");
        DeviceDbService.getInstance(app).bindDevice(USER, device);
        Intent toConnect = new Intent(app, WifiConnectActivity.class).putExtra("bssid", BSSID);

        // Not asked to connect: it names the current network and sends the user to the settings.
        WifiConnectActivity manual = Robolectric.buildActivity(WifiConnectActivity.class, toConnect).setup().get();
        // endsWith, because the network name follows other text in that view.
        assertTrue(text(manual, R.id.current_wifi).endsWith(HOME));
        manual.findViewById(R.id.goto_connect).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(manual).getNextStartedActivity().getAction());

        // Asked to: it joins the device's saved network by itself, then returns to the device's screens.
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in double quotes; addNetwork returns the id that is later
        // checked as the enabled network.
        saved.SSID = "\"" + SSID + "\"";
        int networkId = wifiManager.addNetwork(saved);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active NetworkInfo object as it is now; the wait below ends when a different object
        // is active, that is, once the connect request has brought up a new network.
        NetworkInfo homeNetwork = connectivity.getActiveNetworkInfo();
        WifiConnectActivity auto = Robolectric.buildActivity(WifiConnectActivity.class,
                new Intent(toConnect).putExtra("auto_connect", true)).setup().get();
        assertEquals(app.getString(R.string.midr_v1_connecting), text(auto, R.id.state_info));
        // The phone's connect request ends by bringing up a new network.
        DeviceTestSupport.waitFor(() -> connectivity.getActiveNetworkInfo() != homeNetwork);
        assertTrue(wifiManager.getConnectionInfo().getSSID().contains(SSID));
        // The pair's first member is the network id that was passed to enableNetwork, which must
        // be the saved network's.
        assertEquals(networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        // The connect request alone does not close the screen; it finishes only after joinWifi
        // reports the device's SSID together with its BSSID.
        assertFalse(auto.isFinishing());
        DeviceTestSupport.joinWifi(app, SSID, BSSID);
        DeviceTestSupport.waitFor(auto::isFinishing);
    }

    /**
     * Pops the next intent the activity started and checks that it targets that screen; if nothing
     * was started, the intent is null and getComponent fails.
     */
    private static Intent nextStarted(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
