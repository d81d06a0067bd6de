/*
 * Drives the short-record panel on the device's home screen against a local DashcamServer whose
 * card is a temporary folder. setUp resets the singletons, starts the server, binds the device for
 * one user and joins its Wi-Fi; enterDevice then opens MainActivity the way the device list does.
 * The server sends its event packets to a socket the test owns, and the test relays each packet to
 * the phone's event port, so the test decides when the phone learns a clip's name and can stop the
 * server between the two. The first test follows a clip from the record button to the phone's DCIM
 * folder and the player; the second covers a refused start and a download that fails and is then
 * retried.
 */
package com.ralledor.cardvr.ui.view;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static com.ralledor.cardvr.DeviceTestSupport.joinWifi;
import static com.ralledor.cardvr.DeviceTestSupport.startDevice;
import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.ui.widget.RoundProgressBar;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.service.PollingManager;
import com.ralledor.cardvr.stub.DashcamServer;
import com.ralledor.cardvr.ui.activity.MainActivity;
import com.ralledor.cardvr.ui.activity.VideoPlayerActivity;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/** A short clip recorded from the device's home screen and downloaded to the phone. */
@RunWith(RobolectricTestRunner.class)
public class ShortRecordPanelTest {
    /**
     * The user the device is bound to in setUp and looked up for in enterDevice; both must use the
     * same value.
     */
    private static final String USER = "user-1";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by the second test when it starts a new server, so tearDown stops whichever one
     * is current.
     */
    private DashcamServer device;
    /** Takes the device's event packets, so that the test decides when the phone gets them. */
    private DatagramSocket events;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
        ReflectionHelpers.setStaticField(PollingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FileTransferManager.class, "instance", null);
        // Each of these keeps its instance in a static field, which would otherwise carry state
        // and the earlier application from one test into the next.
        ReflectionHelpers.setStaticField(ActivityTracker.class, "instance", null);

        // External storage must read as mounted, or the clip cannot be saved to the DCIM folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = startDevice(app, card.getRoot());
        // Port 0 takes any free loopback port, which is then given to the server as its event
        // target.
        events = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A receive that gets no packet within 10 s throws SocketTimeoutException instead of
        // blocking the test forever.
        events.setSoTimeout(10000);
        device.setEventPort(events.getLocalPort());
        DBDevice stored = new DBDevice();
        stored.setSsid(SSID);
        stored.setMac(BSSID);
        // After the panel closes, the home screen's title returns to this name.
        stored.setName("midrv1-1a1b");
        stored.setModel("midrv1");
        DeviceDbService.getInstance(app).bindDevice(USER, stored);
        // Joining the device's network comes last, once the server runs and the device is stored.
        joinWifi(app, SSID, BSSID);
    }

    @After
    public void tearDown() {
        // Stops the transfer manager's work before the server it downloads from is stopped.
        FileTransferManager.getInstance().finalize();
        events.close();
        device.stop();
    }

    /**
     * Records a clip, lets the phone learn its name, downloads it, then opens it in the player and
     * checks that the saved bytes match the recording.
     */
    @Test
    public void recordsAClipDownloadsItAndOffersToViewIt() throws Exception {
        byte[] recording = addRecording();
        MainActivity home = enterDevice();
        ShortRecordPanel panel = home.findViewById(R.id.short_record_panel);

        // The first press asks for the storage permission; the panel shows and the start command
        // goes out only after grantStorage answers it.
        home.findViewById(R.id.short_record).performClick();
        grantStorage(home);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // While the panel shows, the home screen's operate area is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.operate_area).getVisibility());
        waitFor(() -> device.getCommands().contains("set ShortRecord start"));
        // The recording's progress moves while the device records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.midr_v1_recording), home.getTitle().toString());
        assertTrue(progressOf(panel) > 0);

        // The device's packet names the clip; the panel downloads it from the Share folder.
        passEvent();
        // The button row shows only at an end state, here a finished download.
        waitFor(() -> buttonsShown(panel));
        assertEquals(app.getString(R.string.midr_v1_record_download_success), home.getTitle().toString());
        assertEquals(100, progressOf(panel));
        // The Share folder is expected to hold just the one clip, whose name the phone uses for
        // the saved file.
        File clip = new File(card.getRoot(), "Share").listFiles()[0];

        // View: the player opens the clip saved in the phone's DCIM folder for the app.
        TextView view = panel.findViewById(R.id.event_left_btn);
        assertEquals(app.getString(R.string.midr_v1_record_view), view.getText().toString());
        view.performClick();
        Intent toPlayer = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), toPlayer.getComponent().getClassName());
        assertEquals(BSSID, toPlayer.getStringExtra("bssid"));
        File saved = new File(Environment.getExternalStorageDirectory(),
                "DCIM/" + app.getString(R.string.midr_v1_dcim_directory) + "/" + clip.getName());
        assertEquals(saved.getAbsolutePath(), toPlayer.getStringExtra("filePath"));
        assertEquals(clip.getName(), toPlayer.getStringExtra("title"));
        // The saved file holds the same bytes as the recording written to Normal, so the clip is
        // passed on unchanged.
        assertArrayEquals(recording, Files.readAllBytes(saved.toPath()));
        // Opening the player also closes the panel and puts the device's name back in the title.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("midrv1-1a1b", home.getTitle().toString());
    }

    /**
     * First no clip name comes and the panel times out; then the name comes but the download
     * fails; then a retried download succeeds.
     */
    @Test
    public void aRefusedStartAndAFailedDownloadEachOfferARetry() throws Exception {
        // A card with no recording: the device refuses the clip and no name comes.
        MainActivity home = enterDevice();
        ShortRecordPanel panel = home.findViewById(R.id.short_record_panel);
        TextView retry = panel.findViewById(R.id.event_right_btn);
        home.findViewById(R.id.short_record).performClick();
        grantStorage(home);
        waitFor(() -> device.getCommands().contains("set ShortRecord start"));
        // This stops short of the panel's limit, so the title still reads as recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(app.getString(R.string.midr_v1_recording), home.getTitle().toString());
        // 30 s of the panel's steps (the test clock also moves with each drawn frame).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.midr_v1_record_fail), home.getTitle().toString());
        assertTrue(buttonsShown(panel));
        assertEquals(app.getString(R.string.midr_v1_record_retry), retry.getText().toString());

        // Recording again, the clip is named, but the device is gone before the phone fetches it.
        addRecording();
        // The permission is already granted, so this press records again at once without asking.
        retry.performClick();
        assertEquals(app.getString(R.string.midr_v1_recording), home.getTitle().toString());
        // The packet is taken while the server is still up, so the phone gets the clip's name only
        // after the server is gone.
        DatagramPacket packet = receiveEvent();
        // Saved so that the new server listens on the same port the phone already uses.
        int port = device.getPort();
        device.stop();
        forward(packet);
        // With the server stopped, the download of the named clip fails and the retry button
        // offers a download retry.
        waitFor(() -> home.getTitle().toString().equals(app.getString(R.string.midr_v1_record_download_fail)));
        assertTrue(buttonsShown(panel));
        assertEquals(app.getString(R.string.midr_v1_record_download_retry), retry.getText().toString());

        // Back again, the device gives the clip to the retried download.
        device = new DashcamServer(port, card.getRoot());
        device.start();
        // The retry downloads the clip again without recording a new one.
        retry.performClick();
        waitFor(() -> home.getTitle().toString().equals(app.getString(R.string.midr_v1_record_download_success)));
    }

    /** As the host app's device list does: the user's device from the manager, then enterDevice; until the home screen is ready. */
    private MainActivity enterDevice() {
        // The device comes from the manager for USER, as the device list would pass it;
        // enterDevice must return true.
        MstarDeviceManager manager = MstarDeviceManager.getInstance(app);
        assertTrue(manager.enterDevice(manager.getDevices(USER).get(0)));
        // The manager starts MainActivity from the application, so the Intent is read from the
        // application's shadow and built into an activity here.
        Intent started = shadowOf(app).getNextStartedActivity();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The status panel hides once the home screen has reached the device; the test waits for
        // that before pressing anything.
        waitFor(() -> home.findViewById(R.id.status_panel).getVisibility() == View.GONE);
        return home;
    }

    /** A recording on the card's Normal folder, the clip's source. */
    private byte[] addRecording() throws Exception {
        // Seed 7 gives the same 300000 bytes on every call, which the first test compares with the
        // saved file.
        byte[] bytes = new byte[300000];
        new Random(7).nextBytes(bytes);
        // Files.write does not create folders, so Normal must already exist on the card.
        Files.write(new File(card.getRoot(), "Normal/FILE0001.MP4").toPath(), bytes);
        return bytes;
    }

    /** The user allows the storage permission on the system's request. */
    private void grantStorage(Activity activity) {
        // Robolectric turns the permission request into an activity started for result, whose
        // extra names the permissions asked for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Only WRITE_EXTERNAL_STORAGE may be asked for; any other set fails here.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, names);
        // Granting in the shadow application makes later permission checks pass, besides the
        // result sent below.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result carries the names and a matching array of results, as the system returns
        // them, so the activity's permission callback sees a grant.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        // Runs the permission callback, which starts the recording.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DatagramPacket receiveEvent() throws Exception {
        // A 2048-byte buffer; a longer packet would be cut to that size.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        // Blocks until the server sends a packet, or throws after the 10 s timeout set in setUp.
        events.receive(packet);
        return packet;
    }

    /** Hands the packet on to the phone's event port. */
    private void forward(DatagramPacket packet) throws Exception {
        // A new unbound socket per packet, closed by try-with-resources once it has sent.
        try (DatagramSocket socket = new DatagramSocket()) {
            // Only the received length is sent, not the whole 2048-byte buffer, to the port the
            // app reads from ApiUrls.getEventPort.
            socket.send(new DatagramPacket(packet.getData(), packet.getLength(),
                    InetAddress.getLoopbackAddress(), ApiUrls.getEventPort(app)));
        }
    }

    private void passEvent() throws Exception {
        forward(receiveEvent());
    }

    private static int progressOf(ShortRecordPanel panel) {
        return ((RoundProgressBar) panel.findViewById(R.id.progress_bar)).getProgress();
    }

    private static boolean buttonsShown(ShortRecordPanel panel) {
        // The container holds the view, retry and download-retry buttons, so its visibility marks
        // an end state, success or failure.
        return panel.findViewById(R.id.event_btn_container).getVisibility() == View.VISIBLE;
    }
}
