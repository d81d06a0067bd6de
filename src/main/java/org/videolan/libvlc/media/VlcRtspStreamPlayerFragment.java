/*
 * Plays a live stream URL in a VLC video view inside a fragment, with a spinning loading icon and
 * a placeholder image shown until frames arrive. load and reLoad post a delayed request to play,
 * which opens the video, starts the spinner and arms a five-second timeout on a main-looper
 * handler. Player callbacks and that timeout feed into videoPlayRetry, which reopens the stream up
 * to three times and then asks the host to go back. onCreate must run before load, reLoad or play
 * because it creates the handler. The host callback must be set before retries run out or the
 * fullscreen button is used.
 */
package org.videolan.libvlc.media;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.viewer.R;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.BaseMediaViewer;

public class VlcRtspStreamPlayerFragment extends BaseMediaViewer implements View.OnClickListener {

    public static final String TAG = "VLC/VlcRtspStreamPlayerFragment";

    public static VlcRtspStreamPlayerFragment newInstance() {
        return new VlcRtspStreamPlayerFragment();
    }

    private ImageView mLoading;
    private FrameLayout mSurfaceFrame;
    private ImageView mFullScreen;
    private ImageView mDefaultPreview;
    private VlcVideoViewer mVideoView;
    private VideoPlayerCallback mPlayerActivity;
    private int mScreenWidth;
    private int mScreenHeight;
    private String mMediaUrl;
    /**
     * Counts reopen attempts since the last load, reLoad or exhausted retry run; it stays within 0
     * to 3.
     */
    private int mPlayRetryCount;
    /**
     * Set when play's runnable opens the video and cleared by stop, onCompletion and onStop;
     * reLoad reads it so an active stream is not reopened.
     */
    private boolean mPlaying;
    private MyHandler mMainHandler;
    private boolean mPortrait = true;
    private static final int MSG_PLAY_TIMEOUT = 1;
    /**
     * Milliseconds after openVideo within which onPlay, onError, onCompletion or onStop must
     * remove MSG_PLAY_TIMEOUT, otherwise the handler stops and retries.
     */
    public static final int PLAY_TIMEOUT = 5000;

    @Override
    public void setVideoPalyerActivity(VideoPlayerCallback videoPalyerActivity) {
        mPlayerActivity = videoPalyerActivity;
    }

    @Override
    public boolean onBackPressed() {
        // Back in landscape returns to portrait and consumes the key; in portrait the host handles
        // back.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setOrientation(true);
            return true;
        }
        return false;
    }

    @Override
    public void setMediaUrl(String mediaUrl) {
        mMediaUrl = mediaUrl;
        // The URL may arrive before the view exists; createView then applies the stored value.
        if (mVideoView != null) {
            mVideoView.setVideoURI(mMediaUrl, 600);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainHandler = new MyHandler(Looper.getMainLooper());
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // With attachToRoot true, inflate returns the container, so the lookups below search the
        // whole container.
        View root = inflater.inflate(R.layout.midrive_vlc_preview_player, container, true);
        mLoading = (ImageView) root.findViewById(R.id.loading);
        mSurfaceFrame = (FrameLayout) root.findViewById(R.id.surface_frame);
        mDefaultPreview = (ImageView) root.findViewById(R.id.default_preview);
        mVideoView = (VlcVideoViewer) root.findViewById(R.id.player_surface);
        mFullScreen = ((ImageView) root.findViewById(R.id.fullscreen));
        mFullScreen.setOnClickListener(this);
        if (!TextUtils.isEmpty(mMediaUrl)) {
            mVideoView.setVideoURI(mMediaUrl, 600);
        }
        mVideoView.requestFocus();
        mVideoView.setMediaPlayerListener(new VlcVideoViewer.MediaPlayerListener() {
            @Override
            public void onError() {
                LogUtil.debug("VlcRtspStreamPlayerFragment onError!");
                // Releasing the player before retrying makes the next openVideo start from a fresh
                // player.
                mMainHandler.removeMessages(MSG_PLAY_TIMEOUT);
                stop();
                videoPlayRetry();
            }

            @Override
            public void onCompletion() {
                LogUtil.debug("VlcRtspStreamPlayerFragment onCompletion!");
                // For a live stream, reaching the end means the feed dropped, so it retries
                // without releasing the player.
                mPlaying = false;
                mMainHandler.removeMessages(MSG_PLAY_TIMEOUT);
                videoPlayRetry();
            }

            @Override
            public void onStop() {
                LogUtil.debug("VlcRtspStreamPlayerFragment onStop!");
                mPlaying = false;
                mMainHandler.removeMessages(MSG_PLAY_TIMEOUT);
                // An external stop only shows the placeholder; no retry follows.
                mDefaultPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlay() {
                LogUtil.debug("VlcRtspStreamPlayerFragment onPlay!");
                mMainHandler.removeMessages(MSG_PLAY_TIMEOUT);
                mDefaultPreview.setVisibility(View.GONE);
            }

            @Override
            public void onBuffer(int progress) {
                // For example, progress 40 keeps the spinner running, while 95 or 100 hides it.
                if (progress >= 95) {
                    removeLoadIng();
                } else {
                    showLoadIngAnimation();
                }
            }
        });
        initSurfaceSize();

        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void showDefaultPreview() {
        if (mDefaultPreview != null) {
            mDefaultPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showLoading(boolean loading) {
        if (loading) {
            showLoadIngAnimation();
        } else {
            removeLoadIng();
        }
    }

    public void showLoadIngAnimation() {
        // A paused view never shows the spinner, even when buffering is reported.
        if (mVideoView != null && mVideoView.isPaused()) {
            removeLoadIng();
            return;
        }
        if (mLoading != null) {
            if (mLoading.getVisibility() != View.VISIBLE) {
                mLoading.setVisibility(View.VISIBLE);
            }
            // The rotation is created only when none is attached, so repeated buffer events do not
            // restart it.
            if (null == mLoading.getAnimation()) {
                // One full turn about the icon's centre each second, repeating until cleared.
                RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                mLoading.setAnimation(rotateAnimation);
                rotateAnimation.start();
            }
        }
    }

    public void removeLoadIng() {
        if (mLoading != null && mLoading.getVisibility() == View.VISIBLE) {
            mLoading.setVisibility(View.GONE);
            mLoading.clearAnimation();
        }
    }

    public void videoPlayRetry() {
        // Trace: failures move the count 0→1→2→3, each calling play(100); the next failure finds
        // 3, resets to 0 and calls onBackClick, so there are three reopens after the first
        // attempt.
        if (mPlayRetryCount < 3) {
            mPlayRetryCount += 1;
            LogUtil.debug("PlayRetryCount:" + mPlayRetryCount);
            play(100);
        } else {
            mPlayRetryCount = 0;
            mPlayerActivity.onBackClick();
        }
    }

    private void setOrientation(boolean portrait) {
        mPortrait = portrait;
        // The host receives the new portrait flag and switches the window; the button icon then
        // offers the opposite mode.
        mPlayerActivity.setFullScreen(mPortrait);
        mFullScreen.setImageResource(mPortrait ?
                R.drawable.midrive_media_controller_fullscreen
                : R.drawable.midrive_media_controller_exit_fullscreen);
        initSurfaceSize();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fullscreen:
                setOrientation(!mPortrait);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A queued open or timeout would reopen the stream in the background; the host loads
        // it again when it resumes.
        mMainHandler.removeCallbacksAndMessages(null);
        if (mVideoView != null) {
            // Releases the screen-on flag that onResume sets.
            mVideoView.setKeepScreenOn(false);
            stop();
        }
    }

    @Override
    public void pauseVideo() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public void resumeVideo() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void showController(boolean show) {
        // Only the fullscreen button is toggled; there is no other controller UI here.
        mFullScreen.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            // Detaching the listener keeps late player callbacks from touching this fragment's
            // views and handler after destruction.
            mVideoView.setMediaPlayerListener(null);
            mVideoView.setMediaController(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.setKeepScreenOn(true);
        }
    }

    @Override
    public void reLoad() {
        // Unlike load, this does nothing while playing or when no URL is set; both reset the retry
        // count and show the placeholder first.
        if (!mPlaying && !TextUtils.isEmpty(mMediaUrl)) {
            mPlayRetryCount = 0;
            mDefaultPreview.setVisibility(View.VISIBLE);
            // This 100 ms delay plus play's own 100 ms puts about 200 ms between the call and
            // openVideo.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playLiveStream();
                }
            }, 100);
        }
    }

    @Override
    public void load() {
        mPlayRetryCount = 0;
        mDefaultPreview.setVisibility(View.VISIBLE);
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playLiveStream();
            }
        }, 100);
    }

    @Override
    public void stop() {
        mPlaying = false;
        removeLoadIng();
        if (mVideoView != null) {
            mVideoView.releasePlayer(true);
        }
    }

    public void play(int delay) {
        // When the fragment has no activity, nothing is posted and no attempt is counted.
        if (getActivity() != null) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoView != null) {
                        // Each attempt arms its own timeout; onPlay, onError, onCompletion and
                        // onStop remove every pending one.
                        mPlaying = true;
                        mVideoView.openVideo();
                        showLoadIngAnimation();
                        mMainHandler.sendEmptyMessageDelayed(MSG_PLAY_TIMEOUT, PLAY_TIMEOUT);
                    }
                }
            }, delay);
        }
    }

    private void playLiveStream() {
        play(100);
    }

    private void initSurfaceSize() {
    }

    /**
     * Runs handleMessage on the main looper, so the timeout path touches views on the UI thread.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_TIMEOUT:
                    // A timeout is handled like onError: release the player, then retry or give
                    // up.
                    stop();
                    videoPlayRetry();
                    break;
            }
        }
    }
}
