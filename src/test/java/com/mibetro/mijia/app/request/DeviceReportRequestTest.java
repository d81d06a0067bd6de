/*
 * Checks that devices stored locally for a signed-in account reach the cloud server once the
 * launcher starts the app. The test stores 25 devices and a profile, starts the servers and the
 * launcher, and runs the main looper until the server holds all 25. It then checks how many report
 * requests were made and which fields each device carried. setUp clears the singletons, so the
 * device store and the session belong to this test's application.
 */
package com.mibetro.mijia.app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.activity.login.LoginActivity;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The devices the plug-in stores reach the cloud stand-in after the app's start-up work. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReportRequestTest {
    /**
     * The same id is the devices' owner, the saved profile's user and the xiaomiId the server must
     * receive.
     */
    private static final String USER = "1000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostTestSupport.resetSingletons();
    }

    @Test
    public void theStoredDevicesGoOutInBatchesOfTwentyAfterStartUp() throws Exception {
        // 25 dashcams the plug-in stored for the account, each with its name and an alias.
        for (int i = 0; i < 25; i++) {
            // Two-digit hex from the index (0 gives 00, 24 gives 18) keeps every MAC, SSID and
            // name distinct, so the 25 devices are 25 separate records.
            DBDevice device = new DBDevice();
            device.setMac(String.format("aa:bb:cc:00:00:%02x", i));
            device.setSsid(String.format("midr-cardvr-v1-00%02X", i));
            device.setName(String.format("midrv1-00%02x", i));
            device.setAlias("Car " + i);
            device.setModel("midrv1");
            device.setFWversion("1.0.0");
            DeviceDbService.getInstance(app).bindDevice(USER, device);
        }
        // The profile is saved before the launcher runs, so the app starts as signed in.
        XiaomiUserProfile profile = new XiaomiUserProfile();
        profile.setUserId(USER);
        profile.setToken("token-1");
        UserSession.getInstance(app).saveProfile(profile);

        try (HostTestSupport servers = new HostTestSupport(folder.getRoot())) {
            // Records on the server that this user agreed to version 1, so start-up is not stopped
            // at the agreement.
            servers.cloud.setAgreement(USER, 1);
            // The launcher, with the saved profile, brings the app up.
            Robolectric.buildActivity(LoginActivity.class).setup();
            // Waits on the server's device count, not on the requests themselves: the report runs
            // in the background and is only seen once the server has stored it.
            advanceUntil(() -> servers.cloud.getDevices().size() == 25);

            // 25 devices in batches of 20 gives two requests: 20 devices, then the remaining 5.
            assertEquals(2, servers.cloud.getRequests().stream().filter("POST /api/device/report"::equals).count());
            for (Map<String, Object> device : servers.cloud.getDevices()) {
                assertEquals("midrv1", device.get("model"));
                // The local alias and name are left out of the report, even though every device
                // had both.
                assertFalse(device.containsKey("alias"));
                assertFalse(device.containsKey("name"));
                assertEquals(USER, device.get("xiaomiId"));
                assertEquals("1.0.0", device.get("appVersion"));
                // The map holds these numbers as Long, so the expected values are long literals;
                // an Integer would not be equal.
                assertEquals(4001002L, device.get("channel"));
                assertEquals(1L, device.get("appType"));
            }
        }
    }

    /** Runs the main looper, its clock moving on, until the condition holds (at most 20 s of real time). */
    private static void advanceUntil(BooleanSupplier condition) {
        // The deadline is real time, while idleFor moves the looper's own clock 100 ms a turn so
        // that delayed posts come due; Thread.yield lets the app's other threads run between
        // turns.
        Instant deadline = Instant.now().plusSeconds(20);
        while (!condition.getAsBoolean()) {
            // The check sits inside the loop, so a condition that already holds passes without any
            // idling.
            assertTrue("timed out", Instant.now().isBefore(deadline));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.yield();
        }
    }
}
