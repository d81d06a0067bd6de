/*
 * Fragment contract for a video player that takes a cover image URL with the media URL. It can
 * play or just set them, and it pauses and resumes.
 */
package com.mibetro.midrive.viewer;

import com.mibetro.midrive.base.ui.BaseFragment;

public abstract class BaseVideoPlayer extends BaseFragment {
    public abstract boolean onBackPressed();

    public abstract void play(String coverUrl, String url);

    public abstract void setMediaUrl(String coverUrl, String url);

    public abstract void setVideoPalyerActivity(VideoPlayerCallback callback);

    public abstract void pauseVideo();

    public abstract void resumeVideo();
}
