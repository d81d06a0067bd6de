/*
 * Drives the device settings screen under Robolectric against a stub dashcam that answers over
 * HTTP. Setup binds a device record in the store and joins the device's Wi-Fi. The test seeds
 * device values, opens the screen with the device's BSSID, and checks the rows and the stored
 * record. It then changes each setting through its dialog and syncs the clock. Rows are found by
 * their name text after the main looper has advanced, because a RecyclerView only has children
 * once it is laid out. Every check on the device side polls with waitFor, because the screen's
 * calls finish later.
 */
package com.ralledor.cardvr.ui.activity;

import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralledor.cardvr.DeviceTestSupport;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.stub.DashcamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
    /**
     * Handed to startDevice as the device's storage; JUnit makes a fresh folder for each test and
     * removes it afterwards.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DashcamServer device;

    @Before
    public void setUp() throws Exception {
        // The device store is a process singleton; each test gets one on its own application.
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
        device = DeviceTestSupport.startDevice(app, card.getRoot());
        DeviceTestSupport.joinWifi(app, SSID, BSSID);
        // As the bind screen stores it once it has read the device's settings.
        DBDevice bound = new DBDevice();
        bound.setSsid(SSID);
        // The mac is the BSSID, which is how loadDevice(BSSID) further down finds this same record
        // after the screen has updated it.
        bound.setMac(BSSID);
        bound.setName(app.getString(R.string.midr_v1_platform_name) + "-1a1b");
        bound.setModel("midrv1");
        bound.setFWversion("1.0.12");
        DeviceDbService.getInstance(app).bindDevice("user-1", bound);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void changesTheDeviceSettingsAndClockThroughTheirDialogs() throws Exception {
        // Seeded before the screen opens so its first read returns them; the device's MIDDLE is
        // what the row shows as "Medium".
        device.setSetting("GSensor", "MIDDLE");
        // Only the part before the space is kept: the stored record checked below holds just
        // "1.0.14".
        device.setSetting("FWversion", "1.0.14 2024-05-01");
        // Set through the device's HTTP config endpoint, so the device's clock starts from
        // 03:04:05. Only the date and hour are asserted later, because that clock keeps running
        // while the screen loads.
        command("set", "TimeStamp", "2020-01-02-03-04-05");

        // As the device's home screen opens it: createIntentTo(DeviceSettingActivity.class).
        Activity activity = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent(app, DeviceSettingActivity.class).putExtra("bssid", BSSID)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // The G-sensor row reading "Medium" marks the settings as loaded; valueOf gives null while
        // that row is not laid out, which waitFor treats as not yet.
        waitFor(() -> "Medium".equals(valueOf(list, R.string.midr_v1_gsensor_title)));

        // The rows show the device's values, and the screen keeps them with the device.
        assertEquals("Never", valueOf(list, R.string.midr_v1_screen_power_down_title));
        // Neither value is seeded, so both are the device's starting values for LCD power and
        // Wi-Fi.
        assertEquals("On", valueOf(list, R.string.midr_v1_wifi_setting));
        assertTrue(valueOf(list, R.string.midr_v1_timeStamp_title).startsWith("2020-01-02 03:"));
        DBDevice stored = DeviceDbService.getInstance(app).loadDevice(BSSID);
        assertEquals("1.0.14", stored.getFWversion());
        assertEquals("MIDDLE", stored.getGSensor());
        // Only checks that the stored storage figure is a whole non-negative number; parseLong
        // throws on any other text.
        assertTrue(Long.parseLong(stored.getApkNormalStorageAvailable()) >= 0);

        // Each pick is followed by polling the device for the raw value, so one change has landed
        // before the next dialog opens: "After 3 minutes" becomes 3MIN, "High" becomes HIGH, "Off"
        // becomes OFF on ApkPwrOnWifi.
        choose(list, R.string.midr_v1_screen_power_down_title, "After 3 minutes");
        waitForDevice("LCDPower", "3MIN");
        choose(list, R.string.midr_v1_gsensor_title, "High");
        waitForDevice("GSensor", "HIGH");
        choose(list, R.string.midr_v1_wifi_setting, "Off");
        waitForDevice("ApkPwrOnWifi", "OFF");
        // After all three writes the rows show the picked labels rather than the values read at
        // load.
        assertEquals("After 3 minutes", valueOf(list, R.string.midr_v1_screen_power_down_title));
        assertEquals("High", valueOf(list, R.string.midr_v1_gsensor_title));
        assertEquals("Off", valueOf(list, R.string.midr_v1_wifi_setting));

        // The clock: a confirmation, then the device takes the phone's time.
        row(list, R.string.midr_v1_timeStamp_title).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
        // The device's clock and then the row's parsed text must each be within 5 s of the phone's
        // time.
        waitFor(() -> Math.abs(device.getClock() - System.currentTimeMillis()) < 5000);
        long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(valueOf(list, R.string.midr_v1_timeStamp_title)).getTime();
        assertTrue(Math.abs(shown - System.currentTimeMillis()) < 5000);
    }

    /** Taps the setting's row and picks the option in its dialog. */
    private void choose(RecyclerView list, int name, String option) {
        row(list, name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The options sit in the dialog's own list, found by the base library's ids, not in the
        // screen's list.
        RecyclerView options = dialog.findViewById(com.mibetro.midrive.base.R.id.list);
        // The dialog's rows exist only after the main looper has run a frame.
        nextFrame();
        // Only laid-out children are searched, so an option out of view ends in the AssertionError
        // below.
        for (int i = 0; i < options.getChildCount(); i++) {
            View item = options.getChildAt(i);
            if (option.equals(((TextView) item.findViewById(com.mibetro.midrive.base.R.id.value)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    private void waitForDevice(String key, String value) {
        // The expected value is compared first, so a setting the device lacks (null) just polls
        // again.
        waitFor(() -> value.equals(device.getSetting(key)));
    }

    private String valueOf(RecyclerView list, int name) {
        View row = row(list, name);
        // Null when no row with that name is laid out, which lets a caller poll while the list is
        // still empty.
        return row == null ? null : ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    private View row(RecyclerView list, int name) {
        nextFrame();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the whole name text against the string resource and returns the first row
            // that does.
            if (app.getString(name).contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** Lets the next frame lay out the lists' rows. */
    private static void nextFrame() {
        // Moves the paused main looper's clock on by 50 ms and runs whatever falls due, layout
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A command to the device from elsewhere, to put it in a state. */
    private void command(String action, String property, String value) throws Exception {
        // The value goes into the query unencoded, so it must hold only characters that need no
        // escaping, like the dash-joined timestamp above.
        try (InputStream in = new URL("http://" + device.getHost() + "/cgi-bin/Config.cgi?action=" + action
                + "&property=" + property + "&value=" + value).openStream()) {
            // The response's first byte must be the character 0, which the test takes as the
            // device accepting the command.
            assertEquals('0', in.read());
        }
    }
}
