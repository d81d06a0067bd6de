/*
 * Returns a new VlcRtspStreamPlayerFragment from its newInstance factory on every call, typed as
 * BaseMediaViewer.
 */
package com.mibetro.midrive.viewer;

import org.videolan.libvlc.media.VlcRtspStreamPlayerFragment;

/**
 * Hands out the live preview player.
 */
public class MediaViewerFactory {

    public static BaseMediaViewer getViewer() {
        return VlcRtspStreamPlayerFragment.newInstance();
    }
}
