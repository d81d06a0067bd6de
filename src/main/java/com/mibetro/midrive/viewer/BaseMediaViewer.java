/*
 * Fragment contract for a media viewer that takes a media URL. It loads or reloads that media,
 * shows a default preview, controller or loading state, and pauses, resumes or stops video.
 */
package com.mibetro.midrive.viewer;

import com.mibetro.midrive.base.ui.BaseFragment;

/**
 * 多媒体查看
 */
public abstract class BaseMediaViewer extends BaseFragment {

    public abstract void setMediaUrl(String url);

    public abstract void setVideoPalyerActivity(VideoPlayerCallback callback);

    public abstract void pauseVideo();

    public abstract void resumeVideo();

    public abstract boolean onBackPressed();

    public abstract void load();

    public abstract void reLoad();

    public abstract void showDefaultPreview();

    public abstract void showController(boolean show);

    public abstract void showLoading(boolean show);

    public abstract void stop();
}
