/*
 * Returns a new IjkHttpStreamPlayerFragment from its newInstance factory on every call, typed as
 * BaseVideoPlayer.
 */
package com.mibetro.midrive.viewer;

import tv.danmaku.ijk.media.viewer.IjkHttpStreamPlayerFragment;

/**
 * Hands out the player for video files.
 */
public class VideoPlayerFactory {

    public static BaseVideoPlayer createPlayer() {
        return IjkHttpStreamPlayerFragment.newInstance();
    }
}
