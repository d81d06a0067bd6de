/*
 * Tests the firmware push, from the device's home screen through to the upgrade screen, against
 * the stub dashcam. Setup clears five process singletons and starts a device that reports 1.0.10.
 * It binds that device, joins its Wi-Fi, and registers a random 250 KiB file as the 1.0.12 update.
 * openUpgradeScreen enters the device through the manager and builds the home activity that this
 * starts. It then taps update and builds the upgrade activity from the resulting intent. The tests
 * check the screen text, the segmented upload with its retries as recorded in the device's command
 * log, and the end state after success and after repeated failure.
 */
package com.ralledor.cardvr.ui.activity;

import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static com.ralledor.cardvr.DeviceTestSupport.joinWifi;
import static com.ralledor.cardvr.DeviceTestSupport.startDevice;
import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.service.PollingManager;
import com.ralledor.cardvr.stub.DashcamServer;
import com.ralledor.cardvr.ui.filetransfer.FileTransferManager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/** The firmware push, from the device home screen's update button. */
@RunWith(RobolectricTestRunner.class)
public class FWUpgradeActivityTest {
    /**
     * Binds the device in setUp and lists it back in openUpgradeScreen.
     */
    private static final String USER = "user-1";
    /**
     * The command the device logs for the first segment; segments are numbered 00, 01 and so on,
     * and the last one carries an "end" suffix.
     */
    private static final String FIRST_SEGMENT = "upload SD_CarDV.bin00";

    /**
     * The device's storage, where the uploaded firmware is assembled as SD_CarDV.bin.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * The phone side, where the downloaded package sits before the push.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DashcamServer device;
    /**
     * Kept so the file assembled on the card can be compared byte for byte.
     */
    private byte[] firmware;

    @Before
    public void setUp() throws Exception {
        // Cleared before anything calls getInstance, so no device, binding, polling or transfer
        // state carries over from an earlier test.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
        ReflectionHelpers.setStaticField(PollingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FileTransferManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ActivityTracker.class, "instance", null);

        device = startDevice(app, card.getRoot());
        // Older than the offered 1.0.12, which is why the home screen's update button is enabled
        // later.
        device.setSetting("FWversion", "1.0.10 2023-06-01");
        DBDevice stored = new DBDevice();
        stored.setSsid(SSID);
        stored.setMac(BSSID);
        stored.setName("midrv1-1a1b");
        stored.setModel("midrv1");
        DeviceDbService.getInstance(app).bindDevice(USER, stored);
        joinWifi(app, SSID, BSSID);

        // The package the host app downloaded: three segments of at most 100 KiB.
        firmware = new byte[250 * 1024];
        // 250 * 1024 is 256000 bytes, split as 102400 + 102400 + 51200, which gives the bin00,
        // bin01 and bin02end segments asserted below. Seed 7 yields the same bytes every run, and
        // random content makes a reordered or dropped segment show up in the final comparison.
        new Random(7).nextBytes(firmware);
        File file = phone.newFile("SD_CarDV.bin");
        Files.write(file.toPath(), firmware);
        // The size passed matches the file's length; 256000 / 1024 is what the screen shows as
        // "250.0 KB".
        MstarDeviceManager.getInstance(app).setOtaInfo("midrv1", "1.0.12", 1714000000000L, (long) firmware.length,
                Arrays.asList("Sharper night video", "Fixes the clock"), file.getPath());
    }

    @After
    public void tearDown() {
        // Called before the device stops; the instance itself is cleared again in the next setUp.
        FileTransferManager.getInstance().finalize();
        device.stop();
    }

    @Test
    public void showsTheNewVersionAndPushesTheFirmwareInSegments() throws Exception {
        FWUpgradeActivity upgrade = openUpgradeScreen();
        assertEquals("New version 1.0.12", text(upgrade, R.id.last_version));
        assertEquals("250.0 KB", text(upgrade, R.id.last_version_size));
        // Lets the release-notes list lay out its rows before their text is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shows(upgrade.findViewById(R.id.mota_detail_list), "Sharper night video"));
        assertTrue(shows(upgrade.findViewById(R.id.mota_detail_list), "Fixes the clock"));

        // The device fails to store the first segment once: the segment is sent again.
        device.setUploadFailures(1);
        // Push opens a confirmation dialog whose right button starts the upload.
        upgrade.findViewById(R.id.push).performClick();
        click(ShadowDialog.getLatestDialog(), com.mibetro.midrive.base.R.id.btn_right);
        // The cast holds only if the progress dialog is the newest dialog once the confirmation
        // closes.
        HorizontalProgressDialog progress = (HorizontalProgressDialog) ShadowDialog.getLatestDialog();
        // The screen stays on during the push and is released once it ends, as checked after
        // success.
        assertTrue(upgrade.findViewById(R.id.ota_container).getKeepScreenOn());

        // Cancel asks first; the user goes on.
        click(progress, com.mibetro.midrive.base.R.id.close);
        // btn_left on this question means continue, so the upload carries on to success.
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(upgrade.getString(R.string.midr_v1_device_ota_push_cancel), text(question, com.mibetro.midrive.base.R.id.message));
        click(question, com.mibetro.midrive.base.R.id.btn_left);

        // isShowing is checked as well because the latest dialog may still be one already
        // dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && upgrade.getString(R.string.midr_v1_device_ota_push_success)
                .equals(text(ShadowDialog.getLatestDialog(), com.mibetro.midrive.base.R.id.title)));
        assertFalse(progress.isShowing());
        // The bar is left at 100 after the progress dialog closes.
        assertEquals(100, ((ProgressBar) progress.findViewById(com.mibetro.midrive.base.R.id.progress_bar)).getProgress());
        assertFalse(upgrade.findViewById(R.id.ota_container).getKeepScreenOn());
        // The log is cut at the first segment so commands from the home screen's earlier traffic
        // are ignored. The first segment appears twice, once for the rejected try and once for the
        // resend; the others appear once.
        assertEquals(Arrays.asList(FIRST_SEGMENT, FIRST_SEGMENT, "upload SD_CarDV.bin01", "upload SD_CarDV.bin02end"),
                device.getCommands().subList(device.getCommands().indexOf(FIRST_SEGMENT), device.getCommands().size()));
        // The segments were joined in order on the card, since the result equals the source
        // exactly.
        assertArrayEquals(firmware, Files.readAllBytes(new File(card.getRoot(), "SD_CarDV.bin").toPath()));
    }

    @Test
    public void aDeviceThatKeepsRefusingEndsTheScreenAfterTheFourthPush() throws Exception {
        // The device rejects every upload for the whole test.
        device.setUploadFailures(Integer.MAX_VALUE);
        FWUpgradeActivity upgrade = openUpgradeScreen();
        upgrade.findViewById(R.id.push).performClick();
        click(ShadowDialog.getLatestDialog(), com.mibetro.midrive.base.R.id.btn_right);

        // Each push tries the first segment six times, then offers a retry; the fourth failure closes the screen.
        for (int push = 1; push <= 3; push++) {
            // Waits for the error dialog that ends one push's six tries.
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && upgrade.getString(R.string.midr_v1_device_ota_push_error_info)
                    .equals(text(ShadowDialog.getLatestDialog(), com.mibetro.midrive.base.R.id.message)));
            // The count is cumulative: 6 after the first push, 12 after the second, 18 after the
            // third.
            assertEquals(6 * push, Collections.frequency(device.getCommands(), FIRST_SEGMENT));
            // btn_right here starts another push.
            click(ShadowDialog.getLatestDialog(), com.mibetro.midrive.base.R.id.btn_right);
        }
        waitFor(upgrade::isFinishing);
        // Four pushes of six tries each: 4 × 6 = 24.
        assertEquals(24, Collections.frequency(device.getCommands(), FIRST_SEGMENT));
        // No segment was accepted, so nothing was assembled on the card.
        assertFalse(new File(card.getRoot(), "SD_CarDV.bin").exists());
    }

    /** The device's home screen as the host app enters it, then its update button. */
    private FWUpgradeActivity openUpgradeScreen() {
        MstarDeviceManager manager = MstarDeviceManager.getInstance(app);
        // enterDevice must succeed; it starts the home activity, whose intent the shadow
        // application records.
        assertTrue(manager.enterDevice(manager.getDevices(USER).get(0)));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Waits until the status panel is gone, which the test treats as the home screen being
        // ready, before it looks at the update button.
        waitFor(() -> home.get().findViewById(R.id.status_panel).getVisibility() == View.GONE);
        View update = home.get().findViewById(R.id.ota);
        assertTrue(update.isEnabled());
        update.performClick();
        Intent toUpgrade = shadowOf(home.get()).getNextStartedActivity();
        // Pause, create the new activity, then stop the old one, in the order Android uses when
        // one screen starts another.
        home.pause();
        FWUpgradeActivity upgrade = Robolectric.buildActivity(FWUpgradeActivity.class, toUpgrade).setup().get();
        home.stop();
        return upgrade;
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText with this flag matches any view whose text contains the string,
        // ignoring case.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void click(Dialog dialog, int id) {
        // Throws NullPointerException if the dialog has no view of that id.
        dialog.findViewById(id).performClick();
    }

    private static String text(FWUpgradeActivity activity, int id) {
        // Throws if the screen has no view of that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog's text of that id, or null when the dialog has none. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }
}
