/*
 * Drives the firmware screen end to end under Robolectric against a local CloudServer. setUp
 * stores a signed-in profile and a device on firmware 1.0.0. openHome and openUpgrade then walk
 * from the login screen through the home screen's firmware area. Each test publishes or withholds
 * a package and steps the main looper until the screen reaches the state it asserts. stepUntil is
 * the only way the tests let time pass: per turn it runs one queued task and moves the shadow
 * clock 100 ms, so timers and the speed readout advance while HTTP work on other threads posts its
 * results. watch fills percentTexts and highestProgress as a side effect of those steps, so those
 * fields only describe the first test's download.
 */
package com.mibetro.mijia.app.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.stub.CloudServer;
import com.mibetro.mijia.app.ui.activity.login.LoginActivity;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.OtaInfo;
import com.ralledor.cardvr.service.DeviceDbService;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The firmware check and download, from the home screen's firmware area, against the cloud
 * stand-in. The screens time the check and the download speed with the clock, so their package is
 * instrumented to read Robolectric's, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mibetro.mijia.app.ui.activity")
public class DeviceUpgradeActivityTest {
    /**
     * The account id used both to bind the device and to save the profile, so the device belongs
     * to the signed-in user; setAgreement takes the same id so the home screen does not stop to
     * ask.
     */
    private static final String USER = "1000001";
    /**
     * The key under which MstarDeviceManager holds the OtaInfo the download hands over, and the
     * last part of the download folder path ota/midrv1.
     */
    private static final String MODEL = "midrv1";

    /**
     * A fresh folder per test; each test gives a subfolder of it to HostTestSupport as the cloud
     * server's file store.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every percent label seen on the progress dialog, one entry per stepUntil turn in the first
     * test, so repeats are expected; the assertion only needs one entry ending in B/s.
     */
    private final List<String> percentTexts = new ArrayList<>();
    /**
     * Largest progress bar value seen; it starts at 0 for each test because JUnit creates a new
     * instance per test method.
     */
    private int highestProgress;

    @Before
    public void setUp() {
        // Runs before the getInstance calls below, so they build on reset state rather than on
        // what the previous test left.
        HostTestSupport.resetSingletons();

        // A dashcam the plug-in stored for the signed-in account, on older firmware.
        DBDevice device = new DBDevice();
        device.setMac("aa:bb:cc:00:1a:1b");
        device.setSsid("midr-cardvr-v1-0A1B");
        device.setName("midrv1-1a1b");
        device.setModel(MODEL);
        device.setFWversion("1.0.0");
        // Bound under USER, so the home screen of the profile saved below lists this device, and
        // its 1.0.0 is what the firmware check compares against.
        DeviceDbService.getInstance(app).bindDevice(USER, device);
        XiaomiUserProfile profile = new XiaomiUserProfile();
        profile.setUserId(USER);
        profile.setMiliaoNick("Driver");
        profile.setToken("token-1");
        // With a saved profile the login screen starts the home screen without the sign-in form,
        // which openHome relies on.
        UserSession.getInstance(app).saveProfile(profile);
        // The phone's storage has 100 MB free.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 25600, 25600, 25600);
    }

    @Test
    public void checksDownloadsUnpacksHandsOverAndDeletesTheFirmware() throws Exception {
        // try-with-resources closes the servers even when an assertion fails, so the next test can
        // start its own.
        try (HostTestSupport servers = new HostTestSupport(folder.newFolder("cloud"))) {
            servers.cloud.setAgreement(USER, 1);
            ActivityController<MainActivity> home = openHome();
            // Nothing newer on the server: up to date, with the device and its version.
            DeviceUpgradeActivity upToDate = openUpgrade(home);
            // The name appears only once the screen has loaded the device list, so this wait comes
            // before the status assertion.
            stepUntil(() -> texts(upToDate.findViewById(R.id.status_list)).contains("midrv1-1a1b"));
            assertEquals(app.getString(R.string.setting_device_ota_newer), text(upToDate, R.id.status_info));
            assertTrue(texts(upToDate.findViewById(R.id.status_list)).contains("1.0.0"));
            // Returns home as a user would; openUpgrade paused the home screen, so resume brings
            // it to the foreground before its firmware area is clicked again.
            upToDate.onBackPressed();
            home.resume();

            // 300 × 1024 = 307200 random bytes, seeded by the size so the same call always yields
            // the same image.
            byte[] image = image(300 * 1024);
            // The returned zip's modification time and length are what the screen is expected to
            // show as the version's date and size.
            File zip = servers.cloud.publishFirmware("1.2.0", image, "Starts faster\nKeeps the clock");
            DeviceUpgradeActivity upgrade = openUpgrade(home);

            // The new version with its date, size, notes and the device it applies to.
            stepUntil(() -> upgrade.findViewById(R.id.ota_container).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.setting_device_ota_new_version, "1.2.0"),
                    text(upgrade, R.id.last_version));
            // Uses the same pattern string as the app, so only the date value is compared, not its
            // format.
            SimpleDateFormat dateFormat = new SimpleDateFormat(app.getString(R.string.date_format_yyyyMMdd));
            assertEquals(dateFormat.format(new Date(zip.lastModified())), text(upgrade, R.id.last_version_date));
            assertEquals(NetworkUtils.formatFileSize(zip.length(), "B", 1), text(upgrade, R.id.last_version_size));
            RecyclerView details = upgrade.findViewById(R.id.mota_detail_list);
            stepUntil(() -> texts(details).containsAll(Arrays.asList("Starts faster", "Keeps the clock")));
            // Further down, the device with its version and the mark of the update.
            details.scrollToPosition(details.getAdapter().getItemCount() - 1);
            stepUntil(() -> texts(details).contains("midrv1-1a1b"));
            assertTrue(texts(details).contains("1.0.0"));
            // isShown also requires every ancestor to be visible, so the mark is actually on
            // screen, not merely set to VISIBLE.
            assertTrue(upgrade.findViewById(R.id.newer).isShown());

            // Download asks for storage, then shows progress and speed, checks and unpacks.
            upgrade.findViewById(R.id.download).performClick();
            // The click only requests the permission; the download starts once grantStorage
            // delivers the result.
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(upgrade).getLastRequestedPermission().requestedPermissions);
            grantStorage(upgrade);
            // watch samples the dialog on every turn, because its percent and bar values can only
            // be read while the download runs and it closes when the download ends.
            stepUntil(() -> {
                watch(ShadowDialog.getLatestDialog());
                return upgrade.findViewById(R.id.download_success).getVisibility() == View.VISIBLE;
            });
            // getLatestDialog still returns the dialog after it was dismissed, which lets the test
            // check that it closed.
            Dialog progress = ShadowDialog.getLatestDialog();
            // Progress reached 100, so the whole package was counted, not just part of it.
            assertEquals(100, highestProgress);
            // The list is the failure message so a failure shows what was displayed; a rate needs
            // the shadow clock to move, which stepUntil does 100 ms per turn.
            assertTrue(String.valueOf(percentTexts), percentTexts.stream().anyMatch(text -> text.endsWith("B/s")));
            assertFalse(progress.isShowing());
            assertEquals(app.getString(R.string.download_success), latestToast());
            assertEquals(View.GONE, upgrade.findViewById(R.id.download).getVisibility());

            // The unpacked SD_CarDV file is what the plug-in's update button gets.
            OtaInfo handedOver = MstarDeviceManager.getInstance(app).getOtaInfo(MODEL);
            File firmware = new File(handedOver.getFile());
            assertEquals("SD_CarDV.bin", firmware.getName());
            // Byte-for-byte equal to the published image, so unpacking did not alter it.
            assertArrayEquals(image, Files.readAllBytes(firmware.toPath()));
            assertEquals("1.2.0", handedOver.getVersion());
            // The notes were published as one string with a newline and come back split into one
            // remark per line.
            assertEquals(Arrays.asList("Starts faster", "Keeps the clock"), handedOver.getRemarks());
            // Only the .bin is left in the folder it was unpacked into; the downloaded zip is
            // gone.
            assertFalse(new File(firmware.getParentFile(), zip.getName()).exists());

            // Back home, the badge shows the update.
            home.resume();
            // The badge is read after resume because openUpgrade had paused the home screen.
            assertEquals(View.VISIBLE, home.get().findViewById(R.id.firmware_update_notify).getVisibility());

            // The downloaded package can be deleted.
            upgrade.findViewById(com.mibetro.midrive.base.R.id.title_bar_more).performClick();
            ShadowDialog.getLatestDialog().findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
            assertFalse(firmware.exists());
            // After deletion the screen is back in its download state: download shown again and
            // the delete button hidden.
            assertEquals(View.VISIBLE, upgrade.findViewById(R.id.download).getVisibility());
            assertEquals(View.GONE, upgrade.findViewById(com.mibetro.midrive.base.R.id.title_bar_more).getVisibility());
        }
    }

    @Test
    public void aServerErrorOffersRetryAndAPackageWithAnotherMd5IsRefused() throws Exception {
        // Kept in a variable because a second CloudServer must serve from the same store after the
        // first one is stopped.
        File cloudFolder = folder.newFolder("cloud");
        try (HostTestSupport servers = new HostTestSupport(cloudFolder)) {
            servers.cloud.setAgreement(USER, 1);
            ActivityController<MainActivity> home = openHome();
            // The start-up work is done once the devices were reported; then the server goes away.
            stepUntil(() -> servers.cloud.getRequests().contains("POST /api/device/report"));
            servers.cloud.stop();
            DeviceUpgradeActivity upgrade = openUpgrade(home);
            // The retry button is what a failed check shows, together with the check error text
            // asserted next.
            stepUntil(() -> upgrade.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.setting_device_ota_check_error), text(upgrade, R.id.status_info));

            // Same port and same folder as the first server, so the app's cloud address reaches it
            // again unchanged.
            CloudServer cloud = new CloudServer(CloudServer.DEFAULT_PORT, cloudFolder);
            cloud.start();
            try {
                cloud.publishFirmware("1.3.0", image(64 * 1024), "Fixes the clock");
                upgrade.findViewById(R.id.retry).performClick();
                stepUntil(() -> upgrade.findViewById(R.id.ota_container).getVisibility() == View.VISIBLE);
                // A successful retry hides the status area and shows the package details in its
                // place.
                assertEquals(View.GONE, upgrade.findViewById(R.id.status_container).getVisibility());

                // The package changes on the server after the check: its md5 no longer matches.
                cloud.publishFirmware("1.3.0", image(65 * 1024), "Fixes the clock");
                // The check saw the 64 × 1024 = 65536-byte package; the download now gets 66560
                // bytes of another seed, so the checksums cannot match.
                upgrade.findViewById(R.id.download).performClick();
                grantStorage(upgrade);
                // Waits until the progress dialog has been shown and closed again, which happens
                // on failure as well as on success.
                stepUntil(() -> ShadowDialog.getLatestDialog() instanceof HorizontalProgressDialog
                        && !ShadowDialog.getLatestDialog().isShowing());
                assertEquals(app.getString(R.string.download_fail), latestToast());
                // The download folder is the app's MiDriveMijiaApp disk cache folder plus ota/ and
                // the model; after the refused package it must hold no files at all.
                File downloads = new File(NetworkUtils.getDiskCacheDir(app, "MiDriveMijiaApp"), "ota/" + MODEL);
                assertEquals(0, downloads.list().length);
                assertEquals(View.VISIBLE, upgrade.findViewById(R.id.download).getVisibility());
                assertEquals(View.GONE, upgrade.findViewById(R.id.download_success).getVisibility());
                // getOtaInfo still returns an object for the model here, but no file is handed to
                // the plug-in.
                assertNull(MstarDeviceManager.getInstance(app).getOtaInfo(MODEL).getFile());
            } finally {
                // Stopped in finally so a failed assertion still frees the port for the next test.
                cloud.stop();
            }
        }
    }

    @Test
    public void aBareImageIsKeptAsTheDownloadedFirmware() throws Exception {
        File cloudFolder = folder.newFolder("cloud");
        try (HostTestSupport servers = new HostTestSupport(cloudFolder)) {
            servers.cloud.setAgreement(USER, 1);
            byte[] image = image(64 * 1024);
            // Written straight into the server's store as a bare .bin named with the version,
            // instead of the zip publishFirmware produces.
            Files.write(new File(cloudFolder, "SD_CarDV_1.2.0.bin").toPath(), image);
            DeviceUpgradeActivity upgrade = openUpgrade(openHome());
            stepUntil(() -> upgrade.findViewById(R.id.ota_container).getVisibility() == View.VISIBLE);
            upgrade.findViewById(R.id.download).performClick();
            grantStorage(upgrade);
            stepUntil(() -> ShadowDialog.getLatestDialog() instanceof HorizontalProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
            // The download counts as successful even though there is nothing to unpack.
            assertEquals(View.VISIBLE, upgrade.findViewById(R.id.download_success).getVisibility());
            File firmware = new File(MstarDeviceManager.getInstance(app).getOtaInfo(MODEL).getFile());
            assertArrayEquals(image, Files.readAllBytes(firmware.toPath()));
        }
    }

    /** The launcher with the saved profile, then the home screen it opens. */
    private ActivityController<MainActivity> openHome() {
        // The saved profile makes the login screen start the home screen; getNextStartedActivity
        // also takes that Intent out of the shadow's queue.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent toHome = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, toHome).setup();
    }

    /** The home screen's firmware area opens the upgrade screen; the home screen goes to the background. */
    private static DeviceUpgradeActivity openUpgrade(ActivityController<MainActivity> home) {
        home.get().findViewById(R.id.firmware_container).performClick();
        // The click only records the Intent and nothing starts by itself, so the upgrade screen is
        // built from that Intent here.
        Intent toUpgrade = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DeviceUpgradeActivity.class.getName(), toUpgrade.getComponent().getClassName());
        // Pausing home mirrors it going to the background; the first test resumes it before
        // opening the screen again.
        home.pause();
        return Robolectric.buildActivity(DeviceUpgradeActivity.class, toUpgrade).setup().get();
    }

    /** The user allows storage in the system's permission dialog. */
    private void grantStorage(DeviceUpgradeActivity upgrade) {
        // Granting on the application makes later permission checks pass; calling
        // onRequestPermissionsResult directly plays the dialog's answer, with request code 1.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        upgrade.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void watch(Dialog progress) {
        // On early turns the latest dialog can be null or another kind; instanceof is false for
        // null, so those turns are skipped.
        if (!(progress instanceof HorizontalProgressDialog)) {
            return;
        }
        TextView percent = progress.findViewById(com.mibetro.midrive.base.R.id.progress_percent);
        percentTexts.add(percent.getText().toString());
        highestProgress = Math.max(highestProgress,
                ((ProgressBar) progress.findViewById(com.mibetro.midrive.base.R.id.progress_bar)).getProgress());
    }

    private static byte[] image(int size) {
        byte[] image = new byte[size];
        // Seeding Random with the size makes each image reproducible for its size.
        new Random(size).nextBytes(image);
        return image;
    }

    private static String text(DeviceUpgradeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk collecting the text of every TextView below the view, EditText included, in
     * child order; other views add nothing, and null gives an empty list.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String latestToast() {
        // Reads the message view of the toast's custom layout, so the toast must have been shown
        // with that view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.mibetro.midrive.base.R.id.message))
                .getText().toString();
    }

    /**
     * Runs the main looper's tasks one at a time, its clock moving 100 ms after each, until the
     * condition holds (at most 20 s of real time).
     */
    private static void stepUntil(BooleanSupplier condition) {
        // The deadline uses real time, not the shadow clock, since the loop moves the shadow clock
        // itself.
        Instant deadline = Instant.now().plusSeconds(20);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", Instant.now().isBefore(deadline));
            // When nothing is queued, yield gives the HTTP threads a turn to post their results.
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                Thread.yield();
            }
            // The clock moves every turn, so a one-second timer becomes due after about 10 turns
            // even while the queue is empty.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
    }
}
