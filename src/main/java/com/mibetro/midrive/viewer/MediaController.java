/*
 * A FrameLayout overlay of video controls that drives a MediaPlayerControl. It holds a central
 * play button, a back button, a default mask image, and portrait and landscape controller bars.
 * Each bar has a seek bar, time labels, a play button and a fullscreen button. onFinishInflate
 * inflates the layout into this view, and setPortrait points the fields at one bar's views,
 * carrying the seek state across. A handler runs three messages: 1 hides the overlay after a
 * timeout, 2 refreshes progress and repeats each second while playing, and 3 re-posts itself every
 * 30 ms until onPlaybackStarted removes it. Back and fullscreen presses go to a
 * MediaControllerListener.
 */
package com.mibetro.midrive.viewer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceFactory;

import java.util.Formatter;
import java.util.Locale;

public class MediaController extends FrameLayout {

    private MediaPlayerControl mediaPlayer;

    /**
     * Mirrors whether the overlay is visible. Progress refresh and touch handling depend on it.
     */
    private boolean shown;
    private boolean seeking;
    /**
     * Set by showLoading and cleared by setMediaPlayer. While true, a play press calls restart
     * instead of start or pause.
     */
    private boolean completed;
    /**
     * hide acts only in landscape, so in portrait the controller stays on screen.
     */
    private boolean portrait = true;

    /**
     * 1 is the initial state, 2 is after onPreparing, and 3 is after onPlaybackStarted. Only state
     * 3 shows the central play button when paused, and only state 3 lets a touch release hide the
     * overlay.
     */
    private int playState = 1;

    private MediaControllerListener listener;
    private ImageView playButton;
    private ImageView controllerPlayButton;
    private ImageView backButton;
    private ImageView fullscreenButton;
    private ImageView defaultMaskView;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView endTimeView;

    private View portraitBar;
    private View landscapeBar;

    private Context context;
    private ImageDisplayer imageLoader;

    private String defaultImgUrl;
    /**
     * Shared by formatTime, which clears the builder before each format.
     */
    StringBuilder formatBuilder;
    Formatter formatter;

    /**
     * The time of the last accepted play press, used for the 500 ms debounce.
     */
    private long lastClickTime;

    public MediaController(Context context) {
        super(context);
        this.context = context;
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        // The image loader fills the default mask view from defaultImgUrl.
        imageLoader = ServiceFactory.getImageDisplayer(this.context);
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        imageLoader = ServiceFactory.getImageDisplayer(this.context);
    }

    public MediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        imageLoader = ServiceFactory.getImageDisplayer(this.context);
    }

    public void setDefaultVideoImgUrl(String url) {
        defaultImgUrl = url;
        // The image is loaded only once the mask view exists and the URL is non-empty.
        if (defaultMaskView != null && !TextUtils.isEmpty(defaultImgUrl)) {
            imageLoader.displayImage(defaultImgUrl, defaultMaskView);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        View view = null;
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout to it, so the lookups below
        // search this view.
        view = inflate.inflate(R.layout.midrive_media_controller, this);
        defaultMaskView = (ImageView) view.findViewById(R.id.default_mask);

        playButton = (ImageView) findViewById(R.id.video_play);
        backButton = (ImageView) findViewById(R.id.video_back);
        backButton.setOnClickListener(controlClickListener);
        playButton.setOnClickListener(playClickListener);
        // backButton must be found first, because setPortrait sets its visibility. This also wires
        // the portrait bar.
        setPortrait(true);

        shown = true;
        // Because portrait is true here, hide changes nothing, and the controller stays visible
        // with shown set to true.
        hide();
    }

    /**
     * A new player clears the completed flag and enters the preparing state, which shows the
     * overlay.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        mediaPlayer = player;
        completed = false;
        updatePlayButton();
        onPreparing();
    }

    public void setActivityListener(MediaControllerListener listener) {
        this.listener = listener;
    }

    private void setupControllers() {
        if (portraitBar == null) {
            portraitBar = findViewById(R.id.portrait_controller_bar);
            landscapeBar = findViewById(R.id.landscape_controller_bar);
            // The bars consume every touch so taps on them never reach this view's onTouchEvent,
            // which could hide the overlay.
            portraitBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            landscapeBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
        }
        if (portrait) {
            portraitBar.setVisibility(VISIBLE);
            landscapeBar.setVisibility(GONE);

            // The seek bar uses a 0–1000 scale. Its max and position are copied from the previous
            // bar, with defaults 1000 and 0 on first setup, so switching orientation keeps the
            // thumb where it was.
            int oldmax = 1000;
            int oldprogress = 0;
            if (seekBar != null) {
                oldmax = seekBar.getMax();
                oldprogress = seekBar.getProgress();
            }

            seekBar = (SeekBar) findViewById(R.id.portrait_controller_progress);
            seekBar.setOnSeekBarChangeListener(seekListener);
            seekBar.setMax(oldmax);
            seekBar.setProgress(oldprogress);

            endTimeView = (TextView) findViewById(R.id.portrait_controller_end_time);
            currentTimeView = (TextView) findViewById(R.id.portrait_controller_current_time);
            controllerPlayButton = (ImageView) findViewById(R.id.portrait_controller_play);
            fullscreenButton = (ImageView) findViewById(R.id.portrait_controller_fullscreen);
            controllerPlayButton.setOnClickListener(playClickListener);
            fullscreenButton.setOnClickListener(controlClickListener);
        } else {
            portraitBar.setVisibility(GONE);
            landscapeBar.setVisibility(VISIBLE);

            int oldmax = 1000;
            int oldprogress = 0;
            if (seekBar != null) {
                oldmax = seekBar.getMax();
                oldprogress = seekBar.getProgress();
            }

            seekBar = (SeekBar) findViewById(R.id.landscape_controller_progress);
            seekBar.setOnSeekBarChangeListener(seekListener);
            seekBar.setMax(oldmax);
            seekBar.setProgress(oldprogress);

            endTimeView = (TextView) findViewById(R.id.landscape_controller_end_time);
            currentTimeView = (TextView) findViewById(R.id.landscape_controller_current_time);
            controllerPlayButton = (ImageView) findViewById(R.id.landscape_controller_play);
            fullscreenButton = (ImageView) findViewById(R.id.landscape_controller_fullscreen);
            controllerPlayButton.setOnClickListener(playClickListener);
            fullscreenButton.setOnClickListener(controlClickListener);
        }
    }

    /**
     * The back button is shown only in landscape. Call this only after onFinishInflate, because
     * backButton must already be set.
     */
    public void setPortrait(boolean isPortrait) {
        this.portrait = isPortrait;
        backButton.setVisibility(portrait ? GONE : VISIBLE);
        setupControllers();
        updatePlayButton();
    }

    public void show() {
        showWithTimeout(3000);
    }

    /**
     * If the overlay is hidden, progress is refreshed and it is made visible. In every case the
     * progress loop (message 2) restarts at once. A non-zero timeout replaces any pending hide
     * (message 1). A timeout of 0 schedules none and leaves an existing one in place.
     */
    public void showWithTimeout(int timeout) {

        if (!shown) {
            updateProgress();
            if (controllerPlayButton != null) {
                controllerPlayButton.requestFocus();
            }
            setVisibility(View.VISIBLE);
            shown = true;

        }

        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
        Message msg = uiHandler.obtainMessage(1);
        if (timeout != 0) {
            uiHandler.removeMessages(1);
            uiHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return shown;
    }


    /**
     * Hiding also stops the progress loop. In portrait this does nothing.
     */
    public void hide() {
        if (shown && !portrait) {
            uiHandler.removeMessages(2);
            setVisibility(GONE);
            shown = false;
        }
    }

    /**
     * Besides showing the mask, this sets completed, so the next play press restarts playback.
     */
    public void showLoading() {
        defaultMaskView.setVisibility(View.VISIBLE);
        updatePlayButton();
        updateProgress();
        completed = true;
    }

    public void refresh() {
        updatePlayButton();
    }

    /**
     * When the overlay is already shown, progress and time labels are blanked. If the mask was not
     * visible, it is shown, the 30 ms poll starts, and the hide just scheduled by show() is
     * cancelled, so the overlay stays up while preparing.
     */
    public void onPreparing() {
        playState = 2;
        if (shown) {
            if (seekBar != null) {
                seekBar.setProgress(0);
                seekBar.setSecondaryProgress(0);
            }
            if (endTimeView != null) {
                endTimeView.setText("");
            }
            if (currentTimeView != null) {
                currentTimeView.setText("");
            }
        }

        show();
        if (defaultMaskView != null && defaultMaskView.getVisibility() != VISIBLE) {
            defaultMaskView.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessage(3);
            uiHandler.removeMessages(1);
        }
        if (playButton != null) {
            playButton.setVisibility(GONE);
        }
    }

    /**
     * Entering state 3 lets the central play button appear when paused, and lets a touch release
     * hide the overlay.
     */
    public void onPlaybackStarted() {
        if (defaultMaskView != null) {
            defaultMaskView.setVisibility(View.GONE);
        }
        uiHandler.removeMessages(3);
        playState = 3;
    }

    /**
     * This affects only the seek bar of the current orientation.
     */
    public void setControlsEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }


    public void postDelayedCheck() {
        uiHandler.sendEmptyMessageDelayed(3, 30);
    }


    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.video_back) {
                if (listener != null) {
                    listener.OnBack();
                }
            } else if (i == R.id.portrait_controller_fullscreen) {
                if (listener != null) {
                    listener.OnFullScreen();
                }
            } else if (i == R.id.landscape_controller_fullscreen) {
                if (listener != null) {
                    listener.OnBack();
                }
            }
            showWithTimeout(3000);
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Presses within 500 ms of the last accepted one do not toggle playback, but the hide
            // timer is still reset.
            if (System.currentTimeMillis() - lastClickTime > 500) {
                lastClickTime = System.currentTimeMillis();
                togglePlayPause();
            }
            showWithTimeout(3000);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        long seekPosition;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 3600000 ms keeps the overlay up for an hour while dragging. The seeking flag stops
            // updateProgress from moving the thumb.
            showWithTimeout(3600000);
            seeking = true;
            uiHandler.removeMessages(2);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
            if (fromuser) {
                long duration = mediaPlayer.getDuration();
                // Example: a duration of 120000 and progress 250 give 30000 ms, shown as 00:30.
                seekPosition = (duration * progress) / 1000L;
                if (currentTimeView != null) {
                    currentTimeView.setText(formatTime((int) seekPosition));
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            long duration = mediaPlayer.getDuration();
            // A seek within 500 ms of the end is pulled back to 1 s before the end (to the start
            // when shorter), and the thumb moves to match. For example, duration 60000 and target
            // 59800 give 59000 and progress 983. A stream without a length (duration 0) has no end.
            if (duration > 0 && seekPosition >= duration - 500L) {
                seekPosition = Math.max(duration - 1000L, 0L);
                seekBar.setProgress((int) (((seekPosition) * 1000L) / duration));
            }
            // seeking is cleared before updateProgress so the refresh reads the player again, and
            // message 2 then restarts the loop.
            seeking = false;
            mediaPlayer.seekTo((int) seekPosition);
            updateProgress();
            updatePlayButton();
            showWithTimeout(3000);
            uiHandler.sendEmptyMessage(2);
        }
    };

    private String formatTime(int timeMs) {
        // Rounds to the nearest second. Example: 3725400 ms becomes 3725 s, shown as 1:02:05.
        // 65499 ms becomes 01:05, with no hours field.
        int totalSeconds = Math.round(timeMs / 1000f);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the position in ms, or 0 when there is no player, a seek is in progress, the
     * duration is negative, or the position is past the duration. Example: position 45000 of
     * 180000 gives thumb 250. A 40 percent buffer gives secondary progress 400. With duration 0,
     * the thumb stays put but labels and buffer still update.
     */
    private int updateProgress() {
        int position = 0;
        updatePlayButton();
        if (mediaPlayer != null && !seeking) {
            int currentPosition = mediaPlayer.getCurrentPosition();

            int duration = mediaPlayer.getDuration();
            if (duration >= 0 && currentPosition <= duration) {
                if (seekBar != null) {
                    if (duration > 0) {
                        long pos = 1000L * currentPosition / duration;
                        seekBar.setProgress((int) pos);
                    }
                    int percent = mediaPlayer.getBufferPercentage();
                    seekBar.setSecondaryProgress(percent * 10);
                }

                if (endTimeView != null) {
                    endTimeView.setText(formatTime(duration));
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(formatTime(currentPosition));
                }
                position = currentPosition;
            }
        }

        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A press shows the overlay without arming a new hide. A release hides it only once
        // playback has started. A cancel always hides. Both hides still require landscape.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showWithTimeout(0);
                break;
            case MotionEvent.ACTION_UP:
                if (shown && playState == 3) {
                    hide();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                hide();
                break;
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showWithTimeout(3000);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean isDown;
        int keyCode = event.getKeyCode();
        // Only the first down event counts, so held keys do not toggle repeatedly.
        isDown = (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN);
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (isDown) {
                togglePlayPause();
                showWithTimeout(3000);
                if (controllerPlayButton != null) {
                    controllerPlayButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // These media keys call the player directly, so setMediaPlayer must have been called.
            if (isDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePlayButton();
                showWithTimeout(3000);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (isDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayButton();
                showWithTimeout(3000);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Volume and camera keys pass through without resetting the hide timer.
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (isDown) {
                hide();
            }
            return true;
        } else {
            // Any other key resets the 3 s timer, then normal dispatch runs.
            showWithTimeout(3000);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The handler is created with no looper argument, so it uses the looper of the thread that
     * constructs this view.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hide();
                    break;
                case 2:
                    int pos = updateProgress();
                    if (!seeking && shown && mediaPlayer.isPlaying()) {
                        msg = obtainMessage(2);
                        // The next tick lands on the next whole second of playback. Example:
                        // position 12300 schedules it 700 ms later.
                        sendMessageDelayed(msg, 1000 - pos % 1000);
                    }
                    break;
                case 3:
                    postDelayedCheck();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * While playing, the central button hides and the bar shows the pause icon. Otherwise the bar
     * shows the play icon, and the central button appears only in state 3.
     */
    public void updatePlayButton() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (playButton != null) {
                playButton.setVisibility(GONE);
            }
            if (controllerPlayButton != null) {
                controllerPlayButton.setImageResource(R.drawable.midrive_media_controller_pause);
            }
        } else { //停止或者没播放视频
            if (playButton != null) {
                if (playState == 3) {
                    playButton.setVisibility(VISIBLE);
                } else {
                    playButton.setVisibility(GONE);
                }
            }
            if (controllerPlayButton != null) {
                controllerPlayButton.setImageResource(R.drawable.midrive_media_controller_play);
            }
        }
    }

    /**
     * completed takes priority and calls restart. Otherwise a pause also tells the listener to
     * removeLoading, and a start does not.
     */
    private void togglePlayPause() {
        if (completed) {
            mediaPlayer.restart();
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (listener != null) {
                    listener.removeLoading();
                }
            } else {
                mediaPlayer.start();
            }
        }
        updatePlayButton();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility services see this class's name instead of FrameLayout's.
        event.setClassName(MediaController.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MediaController.class.getName());
    }

    /**
     * Times are in milliseconds, as formatTime and the seek math read them. The buffer percentage
     * is multiplied by 10 onto the seek bar's 0–1000 scale.
     */
    public interface MediaPlayerControl {

        void start();

        void pause();

        void restart();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();
    }

    /**
     * The back button and the landscape fullscreen button both call OnBack. The portrait
     * fullscreen button calls OnFullScreen, and removeLoading follows a pause.
     */
    public interface MediaControllerListener {

        void OnBack();

        void OnFullScreen();

        void removeLoading();
    }


}
