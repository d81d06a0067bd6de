/*
 * Gives a player fragment an activity to attach to and to call back. show() places the fragment in
 * the content view at once, and the callback methods record what the player asked for in fields a
 * test reads afterwards. waitFor() runs the main looper while the player's other thread works,
 * until a condition holds.
 */
package com.mibetro.midrive.viewer;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts a player fragment the way the device screens do and records the player's callbacks.
 */
public class PlayerHostActivity extends FragmentActivity implements VideoPlayerCallback {
    /**
     * Null until the player first calls setFullScreen; after that it holds the last orientation
     * the player asked for.
     */
    Boolean portrait;
    int backClicks;
    int fullScreenClicks;

    void show(Fragment player) {
        // commitNow rather than commit: the fragment is attached and its views built before show
        // returns, so a test can read them on the next line.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, player).commitNow();
    }

    @Override
    public boolean isFullScreen() {
        // Always answers false, so the player sees this host as windowed.
        return false;
    }

    @Override
    public void setFullScreen(boolean portrait) {
        this.portrait = portrait;
        setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onBackClick() {
        backClicks++;
    }

    @Override
    public void onFullScreenClick() {
        fullScreenClicks++;
    }

    /**
     * Runs the main looper until the player's background thread has brought the condition about.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A five-second real-time limit; each turn idles the main looper so that results the
        // background thread posted are delivered.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a timeout fails here instead of
        // returning quietly.
        assertTrue(condition.call());
    }
}
