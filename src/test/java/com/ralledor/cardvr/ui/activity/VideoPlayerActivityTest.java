/*
 * Tests the video player against the stub dashcam. It plays a device file streamed through the
 * local proxy, downloads it after the storage permission is granted, deletes it on the device, and
 * then plays the saved copy. It also covers a missing file and a recreated screen. Setup clears
 * six process singletons, mounts shadow external storage, starts the device on a temporary card,
 * binds the device and joins its Wi-Fi. Each test opens the player from an intent carrying either
 * a FileNode for a device file or a filePath for a local one. It then advances the main looper 400
 * ms so the delayed setup runs. Results are read from the IjkVideoView, Robolectric's dialog and
 * toast shadows, the device's command log and files on disk.
 */
package com.ralledor.cardvr.ui.activity;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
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

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.ToastHelper;
import com.mibetro.midrive.download.proxy.ProxyServer;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.FileNode;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.service.PollingManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import tv.danmaku.ijk.media.viewer.IjkVideoView;

/** The player, opened on a device file as the browser opens it and on a local file as the short-record panel does. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String USER = "user-1";
    /**
     * The tests write this file at Normal/FILE0001.MP4 under the card folder, so the device serves
     * card files under /SD.
     */
    private static final String NAME = "/SD/Normal/FILE0001.MP4";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DashcamServer device;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
        ReflectionHelpers.setStaticField(PollingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ActivityTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(ProxyServer.class, "instance", null);
        ReflectionHelpers.setStaticField(ToastHelper.class, "instance", null);

        // Mounted so the download can write under external storage and the proxy can keep its
        // cache in the external cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = startDevice(app, card.getRoot());
        DBDevice stored = new DBDevice();
        stored.setSsid(SSID);
        stored.setMac(BSSID);
        stored.setName("midrv1-1a1b");
        stored.setModel("midrv1");
        DeviceDbService.getInstance(app).bindDevice(USER, stored);
        joinWifi(app, SSID, BSSID);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void playsADeviceFileDownloadsAndDeletesItThenPlaysTheDownloadedCopy() throws Exception {
        // One million bytes from seed 3, the same every run; the FileNode below carries this same
        // length.
        byte[] bytes = new byte[1000000];
        new Random(3).nextBytes(bytes);
        Files.write(new File(card.getRoot(), "Normal/FILE0001.MP4").toPath(), bytes);
        List<String> deleted = new ArrayList<>();
        // Collects the "name" extra of each delete broadcast the player sends, so the test can
        // check which file the browser would drop.
        BroadcastReceiver browser = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra("name"));
            }
        };
        // The action string must match the player's own exactly, or nothing is received.
        LocalBroadcastManager.getInstance(app).registerReceiver(browser, new IntentFilter("action.delete.devcie.file"));

        // The device file plays over HTTP through the local proxy, which keeps a copy as it goes.
        VideoPlayerActivity player = open(new Intent(app, VideoPlayerActivity.class).putExtra("bssid", BSSID)
                .putExtra("fileNode", new FileNode(NAME, bytes.length, "2024-05-17 09:05:07", FileNode.Format.mp4)));
        // The title drops the directory and the extension.
        assertEquals("FILE0001", player.getTitle().toString());
        // The download and delete buttons show only for a device file.
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_container).getVisibility());
        waitFor(() -> videoOf(player).isPlaying());
        File proxyCache = new File(app.getExternalCacheDir(), "video-cache");
        // The proxy's copy is complete once some file in its cache holds exactly these bytes.
        waitFor(() -> holdsCopy(proxyCache, bytes));

        // Download: after the storage permission, a progress dialog until the file is on the phone.
        player.findViewById(R.id.download).performClick();
        // Download first asks for the permission; the progress dialog appears only once it is
        // granted.
        grantStorage(player);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof HorizontalProgressDialog);
        // The dialog closes when the file is fully written on the phone.
        waitFor(() -> !progress.isShowing());
        assertEquals(app.getString(R.string.midr_v1_download_success), latestToast());
        // The copy goes to DCIM, into the directory named by the dcim string resource, under its
        // device file name.
        File saved = new File(Environment.getExternalStorageDirectory(),
                "DCIM/" + app.getString(R.string.midr_v1_dcim_directory) + "/FILE0001.MP4");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

        // Delete asks first; the device deletes the file, the browser is told and the player closes.
        player.findViewById(R.id.delete).performClick();
        // btn_right confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
        waitFor(player::isFinishing);
        // The device logs the delete with the full device path.
        assertTrue(device.getCommands().contains("del " + NAME));
        assertFalse(new File(card.getRoot(), "Normal/FILE0001.MP4").exists());
        // Exactly one broadcast, carrying the full path.
        assertEquals(Arrays.asList(NAME), deleted);
        // Removed before the next player opens, so only this file's delete was counted.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(browser);

        // The downloaded copy plays from the phone, without the device's buttons.
        VideoPlayerActivity local = open(new Intent(app, VideoPlayerActivity.class).putExtra("bssid", BSSID)
                .putExtra("filePath", saved.getAbsolutePath()).putExtra("title", saved.getName()));
        // The title extra is given with its extension, and the screen shows it without.
        assertEquals("FILE0001", local.getTitle().toString());
        // INVISIBLE hides the buttons but keeps their layout space.
        assertEquals(View.INVISIBLE, local.findViewById(R.id.btn_container).getVisibility());
        waitFor(() -> videoOf(local).isPlaying());
    }

    @Test
    public void aPlayerErrorShowsItsDialogAndClosesTheScreen() {
        // The device has no such file.
        VideoPlayerActivity player = open(new Intent(app, VideoPlayerActivity.class).putExtra("bssid", BSSID)
                .putExtra("fileNode", new FileNode(NAME, 1000, "2024-05-17 09:05:07", FileNode.Format.mp4)));
        // No file is written to the card, so the device cannot serve it and the player fails.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.midr_v1_player_load_error),
                ((TextView) error.findViewById(com.mibetro.midrive.base.R.id.message)).getText().toString());
        // The error dialog cannot be dismissed by the user.
        assertFalse(shadowOf(error).isCancelable());
        // Within three seconds of the error the screen closes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aRecreatedPlayerScreenHoldsOnlyItsNewPlayer() throws Exception {
        // The content does not matter here; only that a player runs is checked.
        Files.write(new File(card.getRoot(), "Normal/FILE0001.MP4").toPath(), new byte[1000000]);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("bssid", BSSID)
                        .putExtra("fileNode", new FileNode(NAME, 1000000, "2024-05-17 09:05:07", FileNode.Format.mp4))).setup();
        // Lets the first player start before the recreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Recreated from its saved state, as after a configuration change it does not handle itself.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        VideoPlayerActivity player = controller.get();
        // Only fragments in the player container count; null entries are skipped, since the
        // support fragment list can hold them.
        List<Fragment> players = player.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment != null && fragment.getId() == R.id.video_player).collect(Collectors.toList());
        // One fragment means the player restored from saved state does not stay next to the one
        // made by the new onCreate.
        assertEquals(1, players.size());
        waitFor(() -> videoOf(player).isPlaying());
    }

    /** Opens the player as the previous screen does and lets it start its video. */
    private VideoPlayerActivity open(Intent intent) {
        // setup takes the activity through create, start and resume.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // A device file's player is set up after 300 ms; the video opens 100 ms after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return player;
    }

    private static IjkVideoView videoOf(Activity player) {
        // The surface view comes from the viewer library, for device and local playback alike.
        return player.findViewById(com.mibetro.midrive.viewer.R.id.player_surface);
    }

    private static boolean holdsCopy(File dir, byte[] bytes) {
        // listFiles gives null until the cache directory exists, which is treated as empty.
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            try {
                // The length is compared first so partly written files are skipped without reading
                // them.
                if (file.length() == bytes.length && Arrays.equals(bytes, Files.readAllBytes(file.toPath()))) {
                    return true;
                }
            } catch (Exception e) {
                // A read error ends this scan with false; waitFor simply tries again.
                return false;
            }
        }
        return false;
    }

    /** The user allows the storage permission on the system's request. */
    private void grantStorage(Activity activity) {
        // Robolectric records the permission request as an activity started for result, carrying
        // the requested names as an extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Only the write permission is asked for.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, names);
        // Granted on the shadow application so later permission checks pass, then the matching
        // result is delivered as the system would send it.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        // Runs the result handling, which opens the progress dialog that the caller reads next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestToast() {
        // The toast uses a custom view with the base library's message id; a toast without a view
        // would make getView() null here.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.mibetro.midrive.base.R.id.message))
                .getText().toString();
    }
}
