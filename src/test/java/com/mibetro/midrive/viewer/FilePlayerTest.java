package com.mibetro.midrive.viewer;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import tv.danmaku.ijk.media.viewer.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilePlayerTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 3,000,000 bytes: three seconds at the player's nominal rate.
        server.createContext("/A.MP4", exchange -> {
            exchange.sendResponseHeaders(200, 3000000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3000000]);
            }
        });
        server.createContext("/GONE.MP4", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void playsAFileWithTheControllerAndReportsAMissingOne() throws Exception {
        PlayerHostActivity host = Robolectric.setupActivity(PlayerHostActivity.class);
        BaseVideoPlayer player = VideoPlayerFactory.createPlayer();
        player.setMediaUrl(base + "/A.MP4", null);
        player.setVideoPalyerActivity(host);
        host.show(player);
        View view = player.getView();
        IjkVideoView video = view.findViewById(R.id.player_surface);
        View controller = view.findViewById(R.id.controller);
        ImageView play = view.findViewById(R.id.portrait_controller_play);
        SeekBar progress = view.findViewById(R.id.portrait_controller_progress);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PlayerHostActivity.waitFor(() -> video.isPlaying() && video.getBufferPercentage() == 100);
        // Playing: the controller is up and its cover is gone; the spinner goes soon after.
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.default_mask).getVisibility());
        assertEquals(R.drawable.midrive_media_controller_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, view.findViewById(R.id.loading).getVisibility());

        // Pausing stops the clock of the video; the bar shows where it stands, all of it buffered.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int position = video.getCurrentPosition();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.midrive_media_controller_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertTrue(position >= 1000);
        assertEquals(position * 1000 / 3000, progress.getProgress());
        assertEquals(1000, progress.getSecondaryProgress());
        assertEquals(String.format("00:%02d", Math.round(position / 1000f)), textOf(view, R.id.portrait_controller_current_time));
        assertEquals("00:03", textOf(view, R.id.portrait_controller_end_time));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(position, video.getCurrentPosition());

        SeekBar.OnSeekBarChangeListener seek = shadowOf(progress).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(progress);
        seek.onProgressChanged(progress, 500, true);
        seek.onStopTrackingTouch(progress);
        assertEquals(1500, video.getCurrentPosition());
        player.resumeVideo();
        assertTrue(video.isPlaying());

        view.findViewById(R.id.portrait_controller_fullscreen).performClick();
        assertEquals(Boolean.FALSE, host.portrait);
        assertEquals(View.VISIBLE, view.findViewById(R.id.landscape_controller_bar).getVisibility());
        view.findViewById(R.id.landscape_controller_fullscreen).performClick();
        assertEquals(Boolean.TRUE, host.portrait);

        // The end of the file goes back to the cover and tells the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, host.fullScreenClicks);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, view.findViewById(R.id.default_mask).getVisibility());

        BaseVideoPlayer missing = VideoPlayerFactory.createPlayer();
        missing.setMediaUrl(base + "/GONE.MP4", null);
        missing.setVideoPalyerActivity(host);
        host.show(missing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PlayerHostActivity.waitFor(() -> host.backClicks == 1);
        assertEquals(View.GONE, missing.getView().findViewById(R.id.loading).getVisibility());
    }

    private static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
