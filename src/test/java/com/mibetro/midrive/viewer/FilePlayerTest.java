/*
 * Runs the player from VideoPlayerFactory inside PlayerHostActivity against a JDK HttpServer on a
 * free local port. Each served path gives a file of a set size, or no declared length, so the
 * player's duration varies per file. The tests drive the player through its controller views and a
 * shadowed SeekBar listener. Time is advanced with idleFor on the main looper, and state is read
 * back through view visibility, drawables, the IjkVideoView's position and fields the host
 * activity records.
 */
package com.mibetro.midrive.viewer;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import tv.danmaku.ijk.media.viewer.IjkRtspStreamPlayerFragment;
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
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 3,000,000 bytes: three seconds at the player's nominal rate.
        server.createContext("/A.MP4", exchange -> {
            exchange.sendResponseHeaders(200, 3000000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3000000]);
            }
        });
        // No length: a stream of duration 0. 300,000 bytes: 300 ms.
        server.createContext("/LIVE.MP4", exchange -> {
            // In the JDK HttpServer a length of 0 means a chunked body with no declared length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.createContext("/SHORT.MP4", exchange -> {
            exchange.sendResponseHeaders(200, 300000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[300000]);
            }
        });
        server.start();
        // The URL prefix the tests join with each path.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void playsAFileWithTheController() throws Exception {
        // setupActivity takes the host through create, start and resume.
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

        // Advances the main-looper clock 100 ms so the player's posted startup work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The host's waitFor is given the condition to wait on: the video reporting that it plays.
        PlayerHostActivity.waitFor(video::isPlaying);
        // Playing: the controller is up and its cover is gone; the spinner goes soon after.
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.default_mask).getVisibility());
        // The play button shows the pause drawable while playing.
        assertEquals(R.drawable.midrive_media_controller_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Another second, after which the loading spinner is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, view.findViewById(R.id.loading).getVisibility());

        // Pausing and seeking through the controller.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.midrive_media_controller_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Plays a user drag: start tracking, move to 500, stop tracking.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(progress).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(progress);
        seek.onProgressChanged(progress, 500, true);
        seek.onStopTrackingTouch(progress);
        // The test expects 500 to land at half the duration.
        assertEquals(video.getDuration() / 2, video.getCurrentPosition());
        player.resumeVideo();
        assertTrue(video.isPlaying());

        // The portrait full-screen button turns the host to landscape (portrait false) and shows
        // the landscape bar.
        view.findViewById(R.id.portrait_controller_fullscreen).performClick();
        assertEquals(Boolean.FALSE, host.portrait);
        assertEquals(View.VISIBLE, view.findViewById(R.id.landscape_controller_bar).getVisibility());
        // The landscape button turns the host back to portrait.
        view.findViewById(R.id.landscape_controller_fullscreen).performClick();
        assertEquals(Boolean.TRUE, host.portrait);

        // The end of the file goes back to the cover and tells the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, host.fullScreenClicks);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, view.findViewById(R.id.default_mask).getVisibility());
    }

    @Test
    public void seekingWithoutRoomBeforeTheEndGoesToTheStart() throws Exception {
        // A file with no declared length and a 300 ms file, both with no room to seek forward.
        for (String name : new String[] {"/LIVE.MP4", "/SHORT.MP4"}) {
            PlayerHostActivity host = Robolectric.setupActivity(PlayerHostActivity.class);
            BaseVideoPlayer player = VideoPlayerFactory.createPlayer();
            player.setMediaUrl(base + name, null);
            player.setVideoPalyerActivity(host);
            host.show(player);
            IjkVideoView video = player.getView().findViewById(R.id.player_surface);
            View controller = player.getView().findViewById(R.id.controller);
            SeekBar progress = player.getView().findViewById(R.id.portrait_controller_progress);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Waits for the controller instead of playback, so neither file has to start playing.
            PlayerHostActivity.waitFor(() -> controller.getVisibility() == View.VISIBLE);

            SeekBar.OnSeekBarChangeListener seek = shadowOf(progress).getOnSeekBarChangeListener();
            seek.onStartTrackingTouch(progress);
            seek.onProgressChanged(progress, 500, true);
            seek.onStopTrackingTouch(progress);
            // The path is the assertion message, so a failure shows which file it came from.
            assertEquals(name, 0, video.getCurrentPosition());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void theLivePreviewFillsALandscapeScreen() {
        PlayerHostActivity host = Robolectric.setupActivity(PlayerHostActivity.class);
        host.show(new IjkRtspStreamPlayerFragment());
        DisplayMetrics screen = host.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams frame = host.findViewById(R.id.surface_frame).getLayoutParams();
        // The preview frame is as wide and as tall as the display.
        assertEquals(screen.widthPixels, frame.width);
        assertEquals(screen.heightPixels, frame.height);
    }
}
