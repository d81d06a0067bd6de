// Stand-in for VLC's library instance (org.videolan.android:libvlc-all), whose native libraries are
// built for Android's libc and do not load on the host. It holds nothing: each MediaPlayer opens
// its own media.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    public LibVLC(Context context) {
    }

    public void release() {
    }
}
