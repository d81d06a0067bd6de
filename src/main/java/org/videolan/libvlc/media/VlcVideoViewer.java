/*
 * Plays one stream through LibVLC on a SurfaceView and offers it to a MediaController through the
 * MediaPlayerControl methods. setVideoURI stores the URI and buffering time, and openVideo builds
 * a fresh MediaPlayer, attaches this surface and plays. One LibVLC instance is kept across
 * reopenings until releasePlayer is asked to free it. Each player event first updates the buffer
 * value and the controller, then goes to the listener if one is set.
 */
package org.videolan.libvlc.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.mibetro.midrive.viewer.MediaController;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Surface that plays one URI through VLC. openVideo starts a new player for it; VLC's events,
 * which arrive on the main thread, reach the MediaPlayerListener.
 */
public class VlcVideoViewer extends SurfaceView implements MediaController.MediaPlayerControl,
        MediaPlayer.EventListener {

    private String mUri;
    private int mNetworkCaching;
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;
    /**
     * Set only by start, pause and openVideo, not by player events, so it reflects the caller's
     * request rather than what VLC is doing.
     */
    private boolean mPaused;
    /**
     * Last buffering value from VLC, reset to 0 each time openVideo starts a new player.
     */
    private int mBufferPercentage;
    private MediaPlayerListener mListener;
    private MediaController mMediaController;

    public VlcVideoViewer(Context context) {
        super(context);
    }

    public VlcVideoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VlcVideoViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * networkCaching is how many milliseconds of the stream VLC buffers before playing.
     */
    public void setVideoURI(String uri, int networkCaching) {
        mUri = uri;
        mNetworkCaching = networkCaching;
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setMediaController(MediaController controller) {
        mMediaController = controller;
        // The controller calls back into this view, so it is bound here; passing null only drops
        // this view's reference and leaves the old controller bound.
        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
        }
    }

    /**
     * Replaces the current player with a new one that plays the URI on this surface.
     */
    public void openVideo() {
        // Without a URI nothing happens, and any current player keeps running.
        if (mUri == null) {
            return;
        }
        // Releasing first clears the old player's listener, so its late events cannot arrive
        // alongside the new player's; LibVLC itself is kept.
        releasePlayer(false);
        if (mLibVLC == null) {
            mLibVLC = new LibVLC(getContext());
        }
        Media media = new Media(mLibVLC, Uri.parse(mUri));
        // The option applies to this Media only, e.g. a caching value of 300 gives
        // ":network-caching=300".
        media.addOption(":network-caching=" + mNetworkCaching);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setMedia(media);
        // The player holds its own reference after setMedia, so the local one is released at once.
        media.release();
        mMediaPlayer.setEventListener(this);
        IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView(this);
        // Uses the current size; if the view is not laid out yet this is 0 by 0, and onSizeChanged
        // later supplies the real size.
        vout.setWindowSize(getWidth(), getHeight());
        vout.attachViews();
        mPaused = false;
        mBufferPercentage = 0;
        // The pause flag and buffer reading are reset before play so a new player starts unpaused
        // and empty.
        mMediaPlayer.play();
    }

    /**
     * Stops and frees the player without telling the listener; with releaseLibVLC the VLC
     * instance goes too, and the next openVideo makes a new one.
     */
    public void releasePlayer(boolean releaseLibVLC) {
        if (mMediaPlayer != null) {
            // Order: listener off, stop, detach the surface while the player is still valid, then
            // release.
            mMediaPlayer.setEventListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // LibVLC is freed only on request, because openVideo reuses it.
        if (releaseLibVLC && mLibVLC != null) {
            mLibVLC.release();
            mLibVLC = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mMediaPlayer != null) {
            // Keeps VLC's output size in step with the view; with no player the next openVideo
            // reads the size instead.
            mMediaPlayer.getVLCVout().setWindowSize(w, h);
        }
    }

    @Override
    public void start() {
        mPaused = false;
        // Resumes only when not already playing; the pause flag clears even when there is no
        // player.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.play();
        }
    }

    /**
     * VLC's pause toggles, so it is asked only while playing.
     */
    @Override
    public void pause() {
        mPaused = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void restart() {
        // Rebuilds the player from the stored URI, so playback begins again from the start.
        openVideo();
    }

    @Override
    public int getDuration() {
        // -1 means no player; VLC's length in milliseconds is cut to int, which holds up to about
        // 24 days.
        return mMediaPlayer != null ? (int) mMediaPlayer.getLength() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer != null ? (int) mMediaPlayer.getTime() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mMediaPlayer != null) {
            // pos is in milliseconds, as VLC's setTime takes; with no player the seek is dropped
            // rather than stored.
            mMediaPlayer.setTime(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // The buffer value and controller notice are handled before the listener check, so they
        // happen even with no listener; a buffering value of 42.7 is stored as 42.
        if (event.type == MediaPlayer.Event.Buffering) {
            mBufferPercentage = (int) event.getBuffering();
        } else if (event.type == MediaPlayer.Event.Playing && mMediaController != null) {
            mMediaController.onPlaybackStarted();
        }
        if (mListener == null) {
            return;
        }
        // Event types not listed here, such as Paused, are not passed to the listener.
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                mListener.onBuffer(mBufferPercentage);
                break;
            case MediaPlayer.Event.Playing:
                mListener.onPlay();
                break;
            case MediaPlayer.Event.Stopped:
                mListener.onStop();
                break;
            case MediaPlayer.Event.EndReached:
                mListener.onCompletion();
                break;
            case MediaPlayer.Event.EncounteredError:
                mListener.onError();
                break;
        }
    }

    public interface MediaPlayerListener {

        void onError();

        void onCompletion();

        void onStop();

        void onPlay();

        /**
         * progressPercent runs from 0 to 100 while VLC fills its buffer.
         */
        void onBuffer(int progressPercent);
    }
}
