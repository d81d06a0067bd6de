package com.mibetro.midrive.viewer;

import tv.danmaku.ijk.media.viewer.IjkRtspStreamPlayerFragment;

/**
 * Hands out the live preview player.
 */
public class MediaViewerFactory {

    public static BaseMediaViewer getViewer() {
        return new IjkRtspStreamPlayerFragment();
    }
}
