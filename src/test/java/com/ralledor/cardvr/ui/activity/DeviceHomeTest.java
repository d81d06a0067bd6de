/*
 * Enters a bound device the way the host app does, then drives the device's home screen against a
 * DashcamServer backed by the temporary card folder. The tests cover switching the camera to
 * video, playing and retrying the live preview, recreation, a retry offered when the device is
 * unreachable, and the background timers that drop the Wi-Fi and close the screens. setUp clears
 * the singletons, starts the server, binds one device for USER, then saves and enables a Wi-Fi
 * configuration and joins that network. isReady treats a gone status panel as the end of the
 * connect sequence, and each test waits on it before checking more.
 */
package com.ralledor.cardvr.ui.activity;

import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static com.ralledor.cardvr.DeviceTestSupport.joinWifi;
import static com.ralledor.cardvr.DeviceTestSupport.startDevice;
import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.ActivityTracker;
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
import org.videolan.libvlc.media.VlcRtspStreamPlayerFragment;
import org.videolan.libvlc.media.VlcVideoViewer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The device's home screen, entered as the host app enters a device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHomeTest {
    private static final String USER = "user-1";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same manager the app uses, so tests can see whether the saved network is still enabled.
     */
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private DashcamServer device;
    /**
     * The network id addNetwork returned; leaving the device shows as this network being disabled.
     */
    private int savedNetwork;

    @Before
    public void setUp() throws Exception {
        // Process singletons: each test gets them on its own application.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
        ReflectionHelpers.setStaticField(PollingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FileTransferManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ActivityTracker.class, "instance", null);

        // Started first, so its host and event port are in the preferences before anything reads
        // them.
        device = startDevice(app, card.getRoot());
        // The device as binding stored it for the user, and the phone on its saved Wi-Fi.
        DBDevice stored = new DBDevice();
        stored.setSsid(SSID);
        stored.setMac(BSSID);
        stored.setName("midrv1-1a1b");
        stored.setModel("midrv1");
        DeviceDbService.getInstance(app).bindDevice(USER, stored);
        WifiConfiguration configuration = new WifiConfiguration();
        // Quoted, as WifiConfiguration keeps SSIDs.
        configuration.SSID = "\"" + SSID + "\"";
        savedNetwork = wifiManager.addNetwork(configuration);
        // Enabled here so that disabling it can be observed when the app leaves the device.
        wifiManager.enableNetwork(savedNetwork, false);
        joinWifi(app, SSID, BSSID);
    }

    @After
    public void tearDown() {
        FileTransferManager.getInstance().finalize();
        // Stops whichever server the field holds, including the one
        // aFailedStepOffersARetryThatGoesOnOnceTheDeviceIsBack starts again.
        device.stop();
    }

    @Test
    public void entersTheDeviceSwitchesToVideoAndExits() {
        // A mode the home screen does not show: the sequence switches the camera to video.
        device.setMode("PLAYBACK");
        MainActivity home = enterDevice().get();
        waitFor(() -> isReady(home));

        assertEquals("VIDEO", device.getMode());
        // The server records each command it receives, so the switch can be checked as well as the
        // resulting mode.
        assertTrue(device.getCommands().contains("set Mode VIDEO"));
        assertTrue(home.findViewById(R.id.browser).isEnabled());
        assertTrue(home.findViewById(R.id.setting).isEnabled());

        // Exit asks first, then tells the device and leaves its Wi-Fi.
        home.onBackPressed();
        // The dialog's right button confirms the exit.
        ShadowDialog.getLatestDialog().findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
        assertTrue(home.isFinishing());
        // Leaving the Wi-Fi happens asynchronously, so the test polls until the saved network is
        // disabled.
        waitFor(() -> !shadowOf(wifiManager).isNetworkEnabled(savedNetwork));
        assertTrue(device.getCommands().contains("set Live exit"));
    }

    @Test
    public void thePreviewPlaysTheDeviceStreamAndMakesRoomForTheRecordPanel() {
        MainActivity home = enterDevice().get();
        // These views come from the viewer module, so their ids are taken from its R.
        View preview = home.findViewById(com.mibetro.midrive.viewer.R.id.default_preview);
        View loading = home.findViewById(com.mibetro.midrive.viewer.R.id.loading);
        View fullScreen = home.findViewById(com.mibetro.midrive.viewer.R.id.fullscreen);
        VlcVideoViewer video = home.findViewById(com.mibetro.midrive.viewer.R.id.player_surface);
        waitFor(() -> isReady(home));
        // The spinner turns over the default picture until the device's live stream fills the
        // buffer; then the stream takes their place.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Moves the clock 200 ms so delayed playback steps run; waitFor below runs only tasks
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(video::isPlaying);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, preview.getVisibility());

        // The record panel hides the full-screen button; closing the panel brings it back.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.short_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, fullScreen.getVisibility());
        // With the panel open, back asks first; confirming closes the panel and leaves the screen
        // and the stream running.
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aRecreatedHomeScreenHoldsOnlyItsNewPreview() {
        ActivityController<MainActivity> controller = enterDevice();
        waitFor(() -> isReady(controller.get()));
        // Recreated from its saved state, as after a configuration change it does not handle itself.
        controller.recreate();
        waitFor(() -> isReady(controller.get()));
        // Exactly one fragment sits in the camera_preview container; null fragment entries are
        // skipped.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment != null && fragment.getId() == R.id.camera_preview).count());
    }

    @Test
    public void theStatusShowsLoadingBeforeThePreviewHasItsView() {
        MstarDeviceManager manager = MstarDeviceManager.getInstance(app);
        // The activity is built by hand so clearStateView can be called between create and start.
        assertTrue(manager.enterDevice(manager.getDevices(USER).get(0)));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // The preview is attached, but its view comes only once the screen starts.
        controller.get().clearStateView();
        MainActivity home = controller.start().resume().visible().get();
        VlcVideoViewer video = home.findViewById(com.mibetro.midrive.viewer.R.id.player_surface);
        waitFor(() -> isReady(home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(video::isPlaying);
    }

    @Test
    public void whenTheDeviceStopsThePreviewTriesThreeTimesThenLeaves() throws Exception {
        MainActivity home = enterDevice().get();
        VlcVideoViewer video = home.findViewById(com.mibetro.midrive.viewer.R.id.player_surface);
        waitFor(() -> isReady(home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(video::isPlaying);

        // The device stops and its stream ends; its address still takes connections but answers
        // nothing, so each new try gives up after the preview's timeout.
        int port = device.getPort();
        device.stop();
        try (ServerSocket silent = new ServerSocket()) {
            // Set before bind so the port can be taken again right after the server has closed it.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            waitFor(() -> !video.isPlaying());
            // Three tries, each opened 100 ms after the last ends: the third gives up after 15.3 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * VlcRtspStreamPlayerFragment.PLAY_TIMEOUT));
            assertTrue(isReady(home));
            // One more timeout lets the third try give up, and the preview leaves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VlcRtspStreamPlayerFragment.PLAY_TIMEOUT));
            // The preview leaves: the home screen offers its retry.
            assertEquals(View.VISIBLE, home.findViewById(R.id.status_icon).getVisibility());
            assertEquals(app.getString(R.string.midr_v1_connect_retry),
                    ((TextView) home.findViewById(R.id.status_tx)).getText().toString());
        }
    }

    @Test
    public void aFailedStepOffersARetryThatGoesOnOnceTheDeviceIsBack() throws Exception {
        // The same port is reused below, so the address the app already holds reaches the
        // restarted server.
        int port = device.getPort();
        device.stop();
        MainActivity home = enterDevice().get();
        // Unreachable: three checks, then the retry.
        advanceUntil(() -> home.findViewById(R.id.status_icon).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.midr_v1_connect_retry),
                ((TextView) home.findViewById(R.id.status_tx)).getText().toString());
        assertFalse(home.findViewById(R.id.browser).isEnabled());

        // Reassigned to the field, so tearDown stops this new server.
        device = new DashcamServer(port, card.getRoot());
        device.start();
        // Clicking the retry icon runs the connect sequence again, now against the running server.
        home.findViewById(R.id.status_icon).performClick();
        waitFor(() -> isReady(home));
        assertTrue(home.findViewById(R.id.setting).isEnabled());
    }

    @Test
    public void inTheBackgroundTheScreensGoBackAndTheWifiIsDropped() {
        ActivityController<MainActivity> homeController = enterDevice();
        MainActivity home = homeController.get();
        waitFor(() -> isReady(home));
        home.findViewById(R.id.setting).performClick();
        // Home pauses, settings is set up, then home stops, the order Android runs when one screen
        // opens another.
        Intent toSettings = shadowOf(home).getNextStartedActivity();
        homeController.pause();
        ActivityController<DeviceSettingActivity> settingsController =
                Robolectric.buildActivity(DeviceSettingActivity.class, toSettings).setup();
        homeController.stop();
        // The user leaves the app.
        settingsController.pause().stop();

        // After 10 s the screens go back to the home screen and the device's Wi-Fi is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> settingsController.get().isFinishing());
        waitFor(() -> !shadowOf(wifiManager).isNetworkEnabled(savedNetwork));
        // Only the screens above it return; the home screen itself stays open.
        assertFalse(home.isFinishing());
        // After 10 min the plug-in's screens close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitFor(home::isFinishing);
    }

    /** As the host app's device list does: the user's device from the manager, then enterDevice. */
    private ActivityController<MainActivity> enterDevice() {
        MstarDeviceManager manager = MstarDeviceManager.getInstance(app);
        // enterDevice returns true and starts the device's MainActivity through the application.
        assertTrue(manager.enterDevice(manager.getDevices(USER).get(0)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup();
    }

    private static boolean isReady(MainActivity home) {
        // The status panel is gone once the connect sequence has finished.
        return home.findViewById(R.id.status_panel).getVisibility() == View.GONE;
    }

    /** Runs the main looper, its clock moving on, until the condition holds (at most 10 s of real time). */
    private static void advanceUntil(BooleanSupplier condition) {
        // Real-time deadline of 10 000 ms; each turn moves the clock 50 ms, so delayed steps such
        // as connect checks run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.yield();
        }
    }
}
