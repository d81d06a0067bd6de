/*
 * Drives an IjkMediaPlayer on this SurfaceView and offers it to a MediaController through
 * MediaPlayerControl. mCurrentState follows the player through idle, preparing, prepared, playing,
 * paused, completed or error, while mTargetState lets a start or seek asked for during preparation
 * be carried out by the prepared listener. The surface callback gives the holder to the player
 * when the surface appears and takes it away when it goes. Caller listeners for prepared,
 * completion and error run from the internal ones after the view's own state is updated.
 */
package tv.danmaku.ijk.media.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mibetro.midrive.viewer.MediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Surface that plays one path through an IjkMediaPlayer. setVideoPath only keeps the path;
 * openVideo prepares a new player for it, and start plays once it is prepared. The current state
 * is what the player is doing, the target state what the caller asked for last.
 */
public class IjkVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
    /**
     * Compared only for equality; ERROR, IDLE and PREPARING are the states in which the player
     * must not be used.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private String mPath;
    private IjkMediaPlayer mMediaPlayer;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed.
     */
    private SurfaceHolder mSurfaceHolder;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * Milliseconds waiting for the player to be prepared; 0 means none, so a pending seek to 0
     * cannot be told apart from no seek.
     */
    private int mSeekWhenPrepared;
    private int mBufferPercentage;
    private MediaController mMediaController;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        super(context);
        init();
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Registered in the constructor so surfaceCreated is not missed when the surface first
        // appears.
        getHolder().addCallback(mSurfaceCallback);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoPath(String path) {
        mPath = path;
        // A new path drops any seek stored for the old one.
        mSeekWhenPrepared = 0;
    }

    /**
     * Drops the current player (keeping the target state) and prepares a new one for the path.
     * The controller, if any, goes back to its preparing state.
     */
    public void openVideo() {
        // Without a path nothing is released or created.
        if (mPath == null) {
            return;
        }
        // false keeps mTargetState, so a start asked for earlier still applies once the new player
        // is prepared.
        release(false);
        mBufferPercentage = 0;
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        // The caller's info listener is read only here, so calling setOnInfoListener later affects
        // only the next openVideo.
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        mMediaPlayer.setDataSource(mPath);
        // mSurfaceHolder may still be null here; surfaceCreated hands the holder to the player
        // when it arrives.
        mMediaPlayer.setDisplay(mSurfaceHolder);
        // Preparation is asynchronous; mPreparedListener moves the state on when it completes.
        mMediaPlayer.prepareAsync();
        mCurrentState = STATE_PREPARING;
        attachMediaController();
    }

    public void setMediaController(MediaController controller) {
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
        }
    }

    /**
     * Plays now if prepared, otherwise once the player is prepared.
     */
    @Override
    public void start() {
        // Before preparation only mTargetState changes, and mPreparedListener calls start again
        // once the player is ready.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            if (mMediaController != null) {
                mMediaController.onPlaybackStarted();
            }
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // The player is paused only while actually playing, but the target becomes paused either
        // way, so a player still preparing stays stopped when ready.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * True once pause was asked for and no start since, even before the player is prepared.
     */
    public boolean isPaused() {
        return mTargetState == STATE_PAUSED;
    }

    /**
     * Opens the path again from the start and plays it.
     */
    @Override
    public void restart() {
        mSeekWhenPrepared = 0;
        openVideo();
        // start right after openVideo finds the player still preparing, so it only sets the target
        // and playback begins in onPrepared.
        start();
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // Besides releasing, release(true) resets the target state to idle.
            mMediaPlayer.stop();
        }
        release(true);
    }

    public void release(boolean clearTargetState) {
        // With no player nothing changes, not even the target state.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    @Override
    public int getDuration() {
        // -1 until prepared; the player's duration in milliseconds is cut to int.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Before the player is prepared the position is kept and applied when it is.
     */
    @Override
    public void seekTo(int pos) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(pos);
            // A direct seek cancels any stored one.
            mSeekWhenPrepared = 0;
        } else {
            // E.g. seekTo(5000) while preparing stores 5000; onPrepared then calls seekTo(5000)
            // again, which now reaches the player and resets the store to 0.
            mSeekWhenPrepared = pos;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    private boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count, so a completed player can still
        // report duration and take a seek.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The state moves to PREPARED before the seek and start below, since both check
            // isInPlaybackState.
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                // The caller's listener runs before the stored seek and any pending start.
                mOnPreparedListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            // Only a pending start is carried out; a target of PAUSED leaves the player prepared
            // but not playing.
            if (mTargetState == STATE_PLAYING) {
                start();
            }
            if (mMediaController != null) {
                mMediaController.show();
            }
        }
    };

    /**
     * A finished video leaves the controller on its cover, where play restarts it.
     */
    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target also becomes completed, so isPaused is false and a player reopened with
            // release(false) waits for an explicit start.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null) {
                mMediaController.showLoading();
                mMediaController.show();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // Both states become ERROR, so start only records the target until openVideo creates a
            // new player.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // The result tells the player whether the error was handled; with no caller listener
            // it is false.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // Stored for getBufferPercentage; openVideo resets it to 0.
            mBufferPercentage = percent;
        }
    };

    /**
     * The player draws on the surface while it exists.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept so a later openVideo passes it straight to the new player.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The player loses its display but keeps its state; surfaceCreated attaches the next
            // surface.
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };
}
