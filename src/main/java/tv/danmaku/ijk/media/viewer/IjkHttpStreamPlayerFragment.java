/*
 * Plays an HTTP stream in an IjkVideoView with a MediaController overlay and a rotating loading
 * spinner. setMediaUrl stores the URL, and createView later wires the player listeners and plays
 * it. Playback is deferred: play sets the path and posts MSG_PLAY after 100 ms, and the handler
 * opens, starts and shows the spinner. Preparation and buffering events show or hide the spinner,
 * and orientation changes go through setOrientation to the VideoPlayerCallback. Completion and
 * errors switch back to portrait when landscape and then notify the callback.
 */
package tv.danmaku.ijk.media.viewer;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.viewer.BaseVideoPlayer;
import com.mibetro.midrive.viewer.MediaController;
import com.mibetro.midrive.viewer.R;
import com.mibetro.midrive.viewer.VideoPlayerCallback;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkHttpStreamPlayerFragment extends BaseVideoPlayer {
    /**
     * Message codes handled by mMainHandler: MSG_PLAY opens and starts the video, and the other
     * hides the spinner after preparation.
     */
    private static final int MSG_PLAY = 0;
    private static final int MSG_REMOVE_LOADING_AFTER_PREPARE = 1;
    private IjkVideoView mVideoView;
    private MediaController mMediaController;
    private View mForgroundFrame;
    private ImageView mLoading;
    private TableLayout mHudView;
    private String mMediaUrl;
    private boolean mPortrait = true;
    private VideoPlayerCallback mPlayerActivity;
    private int mScreenWidth;
    private int mScreenHeight;
    private String mThumbUrl;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PLAY) {
                // A play message that arrives before the view is inflated does nothing.
                if (mVideoView != null) {
                    mVideoView.openVideo();
                    mVideoView.start();
                    showLoadIngAnimation();
                }
            } else if (msg.what == MSG_REMOVE_LOADING_AFTER_PREPARE) {
                removeLoadIng();
            }
        }
    };

    public static IjkHttpStreamPlayerFragment newInstance() {
        return new IjkHttpStreamPlayerFragment();
    }

    @Override
    public void setVideoPalyerActivity(VideoPlayerCallback playerActivity) {
        mPlayerActivity = playerActivity;
    }

    @Override
    public void setMediaUrl(String url, String thumbUrl) {
        mMediaUrl = url;
        mThumbUrl = thumbUrl;
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The native libraries are loaded before any player in the inflated view is created;
        // native_profileEnd in onDestroy pairs with the profileBegin call.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // With attachToRoot true, inflate returns the container, so the lookups below search the
        // whole container.
        View view = inflater.inflate(R.layout.midrive_ijk_video_player, container, true);
        mForgroundFrame = view.findViewById(R.id.forground_frame);
        mLoading = (ImageView) view.findViewById(R.id.loading);
        mVideoView = (IjkVideoView) view.findViewById(R.id.player_surface);
        mMediaController = (MediaController) view.findViewById(R.id.controller);

        mMediaController.setActivityListener(new MediaController.MediaControllerListener() {
            @Override
            public void OnBack() {
                // Back from the controller returns to portrait, and full screen switches to
                // landscape.
                setOrientation(true);
            }

            public void OnNext() {
                mPlayerActivity.isFullScreen();
            }

            @Override
            public void OnFullScreen() {
                setOrientation(false);
            }

            @Override
            public void removeLoading() {
                removeLoadIng();
            }
        });
        // The controller stays hidden until the player reports it is prepared.
        mMediaController.setVisibility(View.GONE);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Completion leaves the player only when the callback reports that it is not full
                // screen.
                if (!mPlayerActivity.isFullScreen()) {
                    endReached();
                }
            }
        });
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // On error, the spinner goes, playback stops, the controller shows its loading
                // state, and the fragment leaves through encounteredError.
                removeLoadIng();
                mVideoView.stopPlayback();
                mMediaController.showLoading();
                encounteredError();
                return true;
            }
        });

        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mMediaController.setVisibility(View.VISIBLE);
                LogUtil.debug("player_dev", "OnPrepared");
                // The spinner is removed 300 ms after preparation. A buffering start in that
                // window cancels this message in showLoadIngAnimation, so the spinner stays
                // visible.
                mMainHandler.sendEmptyMessageDelayed(MSG_REMOVE_LOADING_AFTER_PREPARE, 300);
            }
        });

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Buffering start and end toggle the spinner. Every info code, handled or not,
                // returns true.
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        LogUtil.debug("player_dev", "MEDIA_INFO_BUFFERING_START");
                        showLoadIngAnimation();
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        LogUtil.debug("player_dev", "MEDIA_INFO_BUFFERING_END");
                        removeLoadIng();
                        break;
                }
                return true;
            }

        });

        initSurfaceSize();
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Plays the URL stored by setMediaUrl, so that call must come before createView.
        play(mMediaUrl, mThumbUrl);
    }

    @Override
    public void play(String url, String thumbUrl) {
        mThumbUrl = thumbUrl;
        // The path is set now; opening and starting happen 100 ms later through MSG_PLAY.
        mVideoView.setVideoPath(url);
        playLiveStream();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.setKeepScreenOn(false);
            // Pausing keeps the player; onResume only restores keep-screen-on and does not restart
            // playback.
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            // Stops and releases the player before ending the native profile begun in createView.
            mVideoView.release(true);
        }
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.setKeepScreenOn(true);
        }
    }

    @Override
    public void pauseVideo() {
        if (mVideoView != null) {
            mVideoView.pause();
        }

        // A paused video is not buffering, so the spinner is hidden and the controller shows the
        // play button state.
        removeLoadIng();
        if (mMediaController != null) {
            mMediaController.updatePlayButton();
            mMediaController.show();
        }
    }

    @Override
    public void resumeVideo() {
        if (mVideoView != null) {
            mVideoView.start();
        }

        if (mMediaController != null) {
            mMediaController.updatePlayButton();
            mMediaController.show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only in landscape, by switching to portrait. Returning false lets the
        // caller handle it.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setOrientation(true);
            return true;
        }
        return false;
    }


    private void initSurfaceSize() {

    }

    /**
     * The portrait flag goes unchanged to setFullScreen and to the controller, then the controller
     * is shown.
     */
    private void setOrientation(boolean isPortrait) {
        mPortrait = isPortrait;
        mPlayerActivity.setFullScreen(mPortrait);
        mMediaController.setPortrait(mPortrait);
        mMediaController.show();
        initSurfaceSize();
    }

    public void showLoadIngAnimation() {
        // While the video is paused the spinner is hidden instead of shown.
        if (mVideoView.isPaused()){
            removeLoadIng();
        }else if (mLoading != null) {
            // Cancels a pending post-prepare removal so the spinner is not hidden while buffering.
            mMainHandler.removeMessages(MSG_REMOVE_LOADING_AFTER_PREPARE);
            if (mLoading.getVisibility() != View.VISIBLE) {
                mLoading.setVisibility(View.VISIBLE);
            }
            // Creates a new rotation only when none is attached: one full turn about the centre
            // every 1000 ms, repeating forever. removeLoadIng clears it, so the next show builds a
            // fresh one.
            if (mLoading.getAnimation() == null) {
                RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setRepeatCount(Animation.INFINITE);
                mLoading.setAnimation(rotate);
                rotate.start();
            }
        }
    }


    public void removeLoadIng() {
        // Acts only when the spinner is visible, so repeated calls are harmless.
        if (mLoading != null && mLoading.getVisibility() == View.VISIBLE) {
            mLoading.setVisibility(View.GONE);
            mLoading.clearAnimation();
        }
    }

    public void play(int time) {
        // Posts nothing once the fragment is detached; time is the delay in milliseconds.
        if (getActivity() != null) {
            mMainHandler.sendEmptyMessageDelayed(MSG_PLAY, time);
        }
    }

    private void playLiveStream() {
        play(100);
    }

    private void endReached() {
        // At the end of the stream, onBackPressed returns to portrait if landscape, then the
        // callback is told through onFullScreenClick.
        onBackPressed();
        mPlayerActivity.onFullScreenClick();
    }

    private void encounteredError() {
        // On error, the fragment returns to portrait in the same way, then calls onBackClick on
        // the callback.
        onBackPressed();
        mPlayerActivity.onBackClick();

    }
}
