// Stand-in for VLC's media (org.videolan.android:libvlc-all), whose native libraries are built for
// Android's libc and do not load on the host. It keeps the URI that MediaPlayer opens.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri mUri;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    /**
     * Options such as ":network-caching=600" are taken and left unused: nothing is decoded, so
     * nothing is held back to buffer.
     */
    public void addOption(String option) {
    }

    public void release() {
    }

    Uri getUri() {
        return mUri;
    }
}
