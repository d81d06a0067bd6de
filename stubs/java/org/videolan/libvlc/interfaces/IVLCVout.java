// Stand-in for VLC's video output (org.videolan.android:libvlc-all), whose native libraries are
// built for Android's libc and do not load on the host. MediaPlayer's output draws nothing.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {

    void setVideoView(SurfaceView videoView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
