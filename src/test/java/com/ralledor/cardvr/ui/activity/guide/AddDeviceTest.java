/*
 * Runs the add-device guide against a DashcamServer whose card is a temporary folder. Step one
 * asks for location permissions, step two makes the round trip through the Wi-Fi settings, and
 * binding then ends in a stored device, a refusal or a time-out, depending on the server's
 * answers. setUp clears process singletons before starting the server and tearDown stops it, so
 * each test talks to its own server and application. Each guide screen is built from the intent
 * the previous one started. The main looper is idled, or its clock advanced, to let posted and
 * delayed work run. The server's command log shows what the app sent, in order.
 */
package com.ralledor.cardvr.ui.activity.guide;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.VolleyHttpRequester;
import com.ralledor.cardvr.DeviceTestSupport;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.stub.DashcamServer;
import com.ralledor.cardvr.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private static final String USER = "user-1";

    /**
     * The server serves files from this folder's root, which is deleted after each test.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DashcamServer device;

    @Before
    public void setUp() throws Exception {
        // Process singletons: each test gets ones made on its own application.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
        ReflectionHelpers.setStaticField(VolleyHttpRequester.class, "instance", null);
        device = DeviceTestSupport.startDevice(app, card.getRoot());
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void guideBindsTheDeviceOfTheJoinedNetworkAndEntersIt() {
        // Menu values set on the server before binding; the stored device must carry them
        // afterwards.
        device.setSetting("LCDPower", "3MIN");
        device.setSetting("GSensor", "HIGH");
        // Starts StepOneActivity from the application, which is read back below as the app's next
        // started activity.
        MstarDeviceManager.getInstance(app).addDevice(USER);

        // Step one: location is asked for, then step two opens.
        StepOneActivity stepOne = Robolectric.buildActivity(StepOneActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        stepOne.findViewById(R.id.next).performClick();
        PermissionsRequest request = shadowOf(stepOne).getLastRequestedPermission();
        // Coarse location, then fine location, in that order and in one request.
        assertEquals(Arrays.asList(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Granting in the shadow makes later permission checks pass; Robolectric does not deliver
        // the result callback itself, so it is called here with the same request code.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        stepOne.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Runs the work the granted result posted, which starts step two.
        shadowOf(getMainLooper()).idle();

        // Step two: off to the Wi-Fi settings, back on the device's network, on to binding.
        ActivityController<StepTwoActivity> stepTwo = Robolectric.buildActivity(StepTwoActivity.class, shadowOf(stepOne).getNextStartedActivity()).setup();
        stepTwo.get().findViewById(R.id.goto_connect).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(stepTwo.get()).getNextStartedActivity().getAction());
        // The phone joins the device's network between stop and restart, as the user would while
        // in the settings.
        stepTwo.pause().stop();
        DeviceTestSupport.joinWifi(app, SSID, BSSID);
        stepTwo.restart().start().resume();
        // Three seconds of looper clock let the check made on return run and start BindActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Binding: authorised, clock and settings read, the device stored for the user.
        BindActivity bind = Robolectric.buildActivity(BindActivity.class, shadowOf(stepTwo.get()).getNextStartedActivity()).setup().get();
        View enter = bind.findViewById(R.id.enter);
        // Binding talks to the server over the network, so the clock moves a second at a time
        // until Enter shows.
        runUntil(() -> enter.getVisibility() == View.VISIBLE);
        // Authorisation first, then the device clock, then the menu settings, each sent exactly
        // once.
        assertEquals(Arrays.asList("set Connect 30", "get Camera.Preview.MJPEG.TimeStamp.*", "get Camera.Menu.*"), device.getCommands());
        List<PlatformDevice> devices = MstarDeviceManager.getInstance(app).getDevices(USER);
        assertEquals(1, devices.size());
        assertEquals(BSSID, devices.get(0).getMac());
        assertEquals(app.getString(R.string.midr_v1_platform_name) + "-1a1b", devices.get(0).getDeviceName());
        assertEquals("1.0.12", devices.get(0).getVersion());
        DBDevice stored = DeviceDbService.getInstance(app).loadDevice(BSSID);
        assertEquals("3MIN", stored.getLCDPower());
        assertEquals("HIGH", stored.getGSensor());
        // The stored timestamp must come within 5 s of the server's clock.
        assertTrue(Math.abs(stored.getTimestamp() - device.getClock()) < 5000);

        // "Enter" opens the device's home screen and closes the guide.
        enter.performClick();
        Intent home = shadowOf(bind).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(BSSID, home.getStringExtra("bssid"));
        // Idling runs the posted work that closes all three guide screens.
        shadowOf(getMainLooper()).idle();
        assertTrue(bind.isFinishing() && stepTwo.get().isFinishing() && stepOne.isFinishing());
    }

    @Test
    public void stepTwoChecksTheConnectionOncePerVisitToTheWifiSettings() {
        // This test never calls joinWifi, so every check finds the phone off the device's network.
        ActivityController<StepTwoActivity> stepTwo = Robolectric.buildActivity(StepTwoActivity.class,
                new Intent(app, StepTwoActivity.class).putExtra("userId", USER)).setup();
        // Two rounds show that each trip to the settings arms the check again, rather than the
        // first trip using it up.
        for (int visit = 0; visit < 2; visit++) {
            // Back from the Wi-Fi settings, still off the device's network: the connection-error screen.
            stepTwo.get().findViewById(R.id.goto_connect).performClick();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(stepTwo.get()).getNextStartedActivity().getAction());
            stepTwo.pause().stop().restart().start().resume();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(ConectErrorActivity.class.getName(), shadowOf(stepTwo.get()).getNextStartedActivity().getComponent().getClassName());

            // Back on step two from there, it stays.
            stepTwo.pause().stop().restart().start().resume();
            // A return from the error screen is not a return from the settings, so no check runs
            // and nothing new is started.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadowOf(stepTwo.get()).getNextStartedActivity());
        }
    }

    /**
     * RetryingRequest times its 30 s authorisation window with System.currentTimeMillis; instrumenting it hands
     * that clock to the looper, so the window passes without waiting for it.
     */
    @Test
    @Config(instrumentedPackages = "com.ralledor.cardvr.net.request.RetryingRequest")
    public void refusalAndTimeoutEachShowTheirState() {
        DeviceTestSupport.joinWifi(app, SSID, BSSID);
        // The server refuses authorisation, so binding ends in the denied state with Retry shown.
        device.setAuthorisation("refuse");
        BindActivity bind = Robolectric.buildActivity(BindActivity.class,
                new Intent(app, BindActivity.class).putExtra("userId", USER)).setup().get();
        TextView status = bind.findViewById(R.id.status_info);
        View retry = bind.findViewById(R.id.retry);

        runUntil(() -> retry.isShown());
        assertEquals(app.getString(R.string.midr_v1_guide_bind_auth_deny), status.getText().toString());
        assertTrue(bind.findViewById(R.id.status_warn).isShown());

        // The device's user does not answer: after 30 s of asking, the time-out.
        device.setAuthorisation("wait");
        // Retry hides itself at once, before the server is asked again.
        retry.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(retry.isShown());
        runUntil(() -> retry.isShown());
        assertEquals(app.getString(R.string.midr_v1_guide_bind_auth_timeout), status.getText().toString());
        // It kept asking until then.
        assertTrue(device.getCommands().size() > 2 && device.getCommands().stream().allMatch("set Connect 30"::equals));
        // Only authorisation requests went out, more than two of them, and no clock or settings
        // read followed. A refused or timed-out binding stores nothing for the user.
        assertTrue(DeviceDbService.getInstance(app).loadUserDevices(USER).isEmpty());
    }

    /** Lets the phone's clock run, a second at a time, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        // Each check follows a one-second advance of the looper clock, so even a condition that is
        // already true costs one second; DeviceTestSupport.waitFor keeps calling until the
        // condition holds.
        DeviceTestSupport.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }
}
