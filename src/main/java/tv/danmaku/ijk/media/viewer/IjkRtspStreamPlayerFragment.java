/*
 * Shows a live preview stream in an IjkVideoView, with a placeholder image covering the surface
 * until the player is prepared, and again after completion or error. The URL can be set before or
 * after the view exists. reLoad shows the placeholder and, 100 ms later, play posts a second 100
 * ms task that opens and starts the stream. mPlaying blocks a second open and lets stop release
 * only a started player. onPause stops and releases instead of pausing, so playback returns only
 * through another reLoad.
 */
package tv.danmaku.ijk.media.viewer;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mibetro.midrive.viewer.BaseMediaViewer;
import com.mibetro.midrive.viewer.R;
import com.mibetro.midrive.viewer.VideoPlayerCallback;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkRtspStreamPlayerFragment extends BaseMediaViewer {
    private IjkVideoView mVideoView;
    private ImageView mDefaultPreview;
    private FrameLayout mSurfaceFrame;
    private Handler mMainHandler;
    /**
     * Set when a play task opens the stream; cleared by stop, completion or error.
     */
    private boolean mPlaying;
    private String mMediaUrl;
    /**
     * Static, so these values are shared by every instance.
     */
    public static String mUIMode = "";
    public static String mSensorMode = "";
    private VideoPlayerCallback mPlayerActivity;
    private int mScreenWidth;
    private int mScreenHeight;

    @Override
    public void setVideoPalyerActivity(VideoPlayerCallback playerActivity) {
        mPlayerActivity = playerActivity;
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    @Override
    public void setMediaUrl(String url) {
        mMediaUrl = url;

        // Before createView the view is null; createView then applies the stored URL.
        if (mVideoView != null){
            mVideoView.setVideoPath(mMediaUrl);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so reLoad and play can post to it once the view exists.
        mMainHandler = new Handler();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        View view = inflater.inflate(R.layout.midrive_ijk_preview_player, container, true);
        mSurfaceFrame = (FrameLayout)view.findViewById(R.id.surface_frame);
        mDefaultPreview = (ImageView) view.findViewById(R.id.default_preview);
        mVideoView = (IjkVideoView) view.findViewById(R.id.player_surface);
        // A null or empty URL leaves the player without a path until setMediaUrl is called.
        if (!TextUtils.isEmpty(mMediaUrl)){
            mVideoView.setVideoPath(mMediaUrl);
        }
        mVideoView.requestFocus();

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                mPlaying = false;
                // Clearing mPlaying lets a later reLoad start the stream again.
                mDefaultPreview.setVisibility(View.VISIBLE);
            }
        });
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // mPlaying is cleared with the player, so a later reLoad opens the stream again.
                mPlaying = false;
                mVideoView.stopPlayback();
                encounteredError();
                mDefaultPreview.setVisibility(View.VISIBLE);
                return true;
            }
        });

        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // The placeholder is hidden only once the player is prepared.
                mDefaultPreview.setVisibility(View.GONE);
            }
        });

        initSurfaceSize();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideoView.setKeepScreenOn(false);
        // Pausing the fragment stops and releases the stream; onResume does not reopen it.
        stop();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A play still queued, or one that opened the stream after the pause, does not outlive
        // the fragment.
        mMainHandler.removeCallbacksAndMessages(null);
        stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.setKeepScreenOn(true);
    }

    @Override
    public void load() {
    }

    @Override
    public void reLoad() {
        // Ignored while playing or when no URL is set; the placeholder stays up until the next
        // prepare.
        if (!mPlaying && !TextUtils.isEmpty(mMediaUrl)) {
            mDefaultPreview.setVisibility(View.VISIBLE);
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playLiveStream();
                }
            },100);
        }
    }

    @Override
    public void stop() {
        // Only a started player is stopped and released. native_profileEnd runs on every call,
        // including the calls from both onPause and onDestroy.
        if (mPlaying) {
            mPlaying = false;
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }

        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void pauseVideo() {
        if (mVideoView != null){
            mVideoView.pause();
        }
    }

    @Override
    public void resumeVideo() {
        if (mVideoView != null){
            mVideoView.start();
        }
    }


    public void play(int time) {
        if (getActivity() != null) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the task runs, so a later queued play finds mPlaying set and
                    // does nothing.
                    if (!mPlaying && mVideoView != null){
                        mPlaying = true;
                        mVideoView.openVideo();
                        mVideoView.start();
                    }
                }
            }, time);
        }
    }


    private void initSurfaceSize() {
        boolean portraitMode = false;
        int height;
        int width;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitMode = true;
        }

        if (portraitMode) {
            width = mScreenWidth;
            // In portrait the frame is a 16:9 strip across the screen width: a width of 1080 gives
            // 1080 * 9 / 16 = 607 after integer division.
            height = width * 9 / 16;
        } else {
            // Landscape fills the screen; the metrics are read in the same orientation, so
            // 1920x1080 metrics give a frame 1920 wide and 1080 high.
            width = mScreenWidth;
            height = mScreenHeight;
        }
        // The frame that holds the surface is resized, not the video view itself.
        ViewGroup.LayoutParams surfaceFrameLp = mSurfaceFrame.getLayoutParams();
        surfaceFrameLp.width = width;
        surfaceFrameLp.height = height;
        mSurfaceFrame.setLayoutParams(surfaceFrameLp);
        mSurfaceFrame.invalidate();
    }

    private void playLiveStream() {
        play(100);
    }

    private void encounteredError() {
        mPlayerActivity.onBackClick();
    }

    @Override
    public void showLoading(boolean showloading) {

    }

    @Override
    public void showController(boolean showcontroller) {

    }

    @Override
    public void showDefaultPreview() {
        // Before createView there is no placeholder view, so nothing happens.
        if (mDefaultPreview != null){
            mDefaultPreview.setVisibility(View.VISIBLE);
        }
    }
}
