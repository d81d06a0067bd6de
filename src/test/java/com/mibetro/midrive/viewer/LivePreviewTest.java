package com.mibetro.midrive.viewer;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import tv.danmaku.ijk.media.viewer.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {

    @Test
    public void previewPlaysTheStreamAndReportsAnUnreachableOne() throws Exception {
        PlayerHostActivity host = Robolectric.setupActivity(PlayerHostActivity.class);
        BaseMediaViewer viewer = MediaViewerFactory.getViewer();
        viewer.setVideoPalyerActivity(host);
        host.show(viewer);
        View preview = viewer.getView().findViewById(R.id.default_preview);
        IjkVideoView video = viewer.getView().findViewById(R.id.player_surface);

        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String url = "rtsp://127.0.0.1:" + camera.getLocalPort() + "/liveRTSP/av1";
            viewer.setMediaUrl(url);
            viewer.showDefaultPreview();
            viewer.load();
            // The preview covers the surface until the stream is open, then gives way to it.
            assertEquals(View.VISIBLE, preview.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            camera.setSoTimeout(5000);
            Socket stream = camera.accept();
            PlayerHostActivity.waitFor(() -> preview.getVisibility() == View.GONE);
            assertTrue(video.isPlaying());

            viewer.pauseVideo();
            assertTrue(video.isPaused());
            assertFalse(video.isPlaying());
            viewer.resumeVideo();
            // This preview has no controls of its own to show: the stream plays on.
            viewer.showController(true);
            assertTrue(video.isPlaying());
            viewer.stop();
            assertFalse(video.isPlaying());
            // Stopping closes the connection to the camera.
            stream.setSoTimeout(5000);
            assertEquals(-1, stream.getInputStream().read());
            stream.close();
        }

        // The camera is gone: the failure reaches the host, and a stop and reload try again.
        viewer.reLoad();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PlayerHostActivity.waitFor(() -> host.backClicks == 1);
        assertEquals(View.VISIBLE, preview.getVisibility());
        viewer.stop();
        viewer.reLoad();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PlayerHostActivity.waitFor(() -> host.backClicks == 2);
    }
}
