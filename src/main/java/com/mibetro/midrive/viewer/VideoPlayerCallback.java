/*
 * Callback for reading and setting fullscreen state and for reporting back and fullscreen clicks.
 */
package com.mibetro.midrive.viewer;

public interface VideoPlayerCallback {

    boolean isFullScreen();

    void setFullScreen(boolean full);

    void onBackClick();

    void onFullScreenClick();
}
