/*
 * Drives a short recording on the device: it shows a round progress bar while the device records,
 * then downloads the clip and offers to play it, with failure and retry screens along the way. An
 * integer state set through updateState chooses which views, title and button actions are shown.
 * Progress ticks and the recorded file name arrive as messages on a main-looper handler, and
 * download callbacks post to the same handler, so panel changes run on the UI thread. The stopped
 * flag holds the flow while a stop dialog is open or the activity is stopped, and setMainActivity
 * must be called before recording starts, since most methods use the activity.
 */
package com.ralledor.cardvr.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.widget.RoundProgressBar;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;
import com.mibetro.midrive.download.cache.FileNameGenerator;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;
import com.ralledor.cardvr.net.request.NotErrorRequest;
import com.ralledor.cardvr.ui.activity.MainActivity;
import com.ralledor.cardvr.ui.activity.VideoPlayerActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShortRecordPanel extends RelativeLayout {

    private static final String TAG = ShortRecordPanel.class.getSimpleName();

    /**
     * Timestamp pattern the file namer inserts into downloaded names that are not under
     * /SD/Share/, so repeated downloads of the same clip get distinct names.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
    // 0 inactive, 1 recording, 2 record failed, 3 recorded while stopped,
    // 4 downloading, 5 download failed, 6 downloaded
    private int state = 0;
    private View progressContainer;
    private RoundProgressBar progressBar;
    private ImageView resultIcon;
    private View buttonContainer;
    private TextView leftButton;
    private TextView rightButton;
    private ImageView recordIcon;
    private ImageView downloadIcon;
    private FlipAnimation recordAnimation;
    private FlipAnimation downloadAnimation;
    private MainActivity mainActivity;
    private DownloadManager client;
    /**
     * True from startRecord until hidePanel; reported by isActive.
     */
    private boolean active;
    /**
     * Set after a stop request or while a stop dialog is open; a file name received then is held
     * in state 3, and posted download updates do nothing until it is cleared.
     */
    boolean stopped;
    Handler handler;
    private MessageDialog stopRecordDialog;
    private MessageDialog stopDownloadDialog;
    /**
     * URL of the download in progress, used to cancel it; cleared when the download ends, is
     * cancelled or fails.
     */
    String shareUrl;
    /**
     * Name sent by the device through onFileNameReady; downloadFile needs it, so a download can
     * only start after message 103 has been handled.
     */
    private String fileName;
    File file;
    /**
     * Bar value reached when recording ended; download progress fills the rest of the bar from
     * here up to 100.
     */
    int recordedProgress;


    public ShortRecordPanel(Context context) {
        super(context);
        initController();
    }

    public ShortRecordPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initController();
    }

    public ShortRecordPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initController();
    }

    /**
     * The handler is bound to the main looper, so its messages and posted runnables run on the UI
     * thread whatever thread sends them. The download manager saves into a DCIM subfolder and
     * names each file through the namer below.
     */
    private void initController() {
        handler = new MessageHandler(Looper.getMainLooper());
        client = new DownloadManager.Builder(getContext())
                .setDirectory(DownloadManager.getDir(getContext(), "DCIM/" + getContext().getString(R.string.midr_v1_dcim_directory))).setNamer(new FileNameGenerator() {
                    @Override
                    public String generate(String uri) {
                        String f = uri.substring(uri.indexOf("/SD/"));
                        if (!f.startsWith("/SD/Share/")) {
                            // Other paths get an underscore and the current timestamp before the
                            // extension, so /SD/Normal/A.MP4 becomes /SD/Normal/A_ followed by the
                            // timestamp and .MP4.
                            f = f.substring(0, f.lastIndexOf(".")) + "_"
                                    + dateFormat.format(new Date()) + f.substring(f.lastIndexOf("."));
                        }
                        // Only the last path segment, still with its leading slash, is returned as
                        // the file name.
                        return f.substring(f.lastIndexOf("/"));
                    }
                }).build();
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.midrv1_short_record_panel, this);
        progressContainer = findViewById(R.id.progress_container);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        resultIcon = (ImageView) findViewById(R.id.event_result_icon);
        buttonContainer = findViewById(R.id.event_btn_container);
        leftButton = (TextView) findViewById(R.id.event_left_btn);
        rightButton = (TextView) findViewById(R.id.event_right_btn);
        recordIcon = (ImageView) findViewById(R.id.progress_record_icon);
        downloadIcon = (ImageView) findViewById(R.id.progress_download_icon);
        // intercept all touch events
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }


    public boolean isActive() {
        return active;
    }

    /**
     * Begins a recording run: hides the activity's operate area, shows the panel in state 1 at 0
     * and queues the first progress tick with no delay. The request's success is ignored; the run
     * moves on only when onFileNameReady delivers a name or the ticks run out.
     */
    public void startRecord() {
        active = true;
        stopped = false;
        mainActivity.operateArea.setVisibility(GONE);
        setVisibility(VISIBLE);

        updateState(1, 0);
        resetProgressIcons();
        handler.sendMessageDelayed(handler.obtainMessage(101, 0, 0), 0L);
        new NotErrorRequest(mainActivity, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean shouldRecord) {

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

                // An error arriving after the run has moved on, for example to downloading, is
                // ignored; only a recording still in state 1 becomes a failure.
                if (state == 1) {
                    updateState(2, 0);
                }
            }
        }).start();
    }

    /**
     * Stores the new state and redraws the panel for it. States 1, 3 and 4 show the progress bar
     * with param as its value; 2, 5 and 6 cancel pending ticks and any download, show a result
     * icon and wire both buttons. Any other value, such as 0, changes only the field.
     */
    final void updateState(int newState, int param) {
        state = newState;
        switch (state) {
            case 1:
            case 3:
                if (state == 3)
                    LogUtil.debug(TAG, "updateState:" + newState);
                progressContainer.setVisibility(View.VISIBLE);
                resultIcon.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.INVISIBLE);
                mainActivity.setTitle(mainActivity.getString(R.string.midr_v1_recording));
                setProgressValue(param);
                break;
            case 2:
                LogUtil.debug(TAG, "updateState:" + newState);
                // Removing the tick and file-name messages keeps a late one from moving the panel
                // off the failure screen.
                cancelPendingMessages();

                progressContainer.setVisibility(View.GONE);
                resultIcon.setVisibility(View.VISIBLE);
                resultIcon.setImageResource(R.mipmap.midrv1_ic_wifi_connect_fail);
                buttonContainer.setVisibility(View.VISIBLE);
                // Set after cancelPendingMessages, which resets the title to the device name.
                mainActivity.setTitle(mainActivity.getString(R.string.midr_v1_record_fail));

                leftButton.setText(R.string.cancel);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePanel();
                    }
                });

                rightButton.setText(R.string.midr_v1_record_retry);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry starts a whole new recording run.
                        startRecord();
                    }
                });
                break;

            case 4:
                progressContainer.setVisibility(View.VISIBLE);
                resultIcon.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.INVISIBLE);
                mainActivity.setTitle(mainActivity.getString(R.string.midr_v1_record_downloading));
                setProgressValue(param);
                break;
            case 5:
                LogUtil.debug(TAG, "updateState:" + newState);
                cancelPendingMessages();

                progressContainer.setVisibility(View.GONE);
                resultIcon.setVisibility(View.VISIBLE);
                resultIcon.setImageResource(R.mipmap.midrv1_ic_wifi_connect_fail);
                buttonContainer.setVisibility(View.VISIBLE);
                mainActivity.setTitle(mainActivity.getString(R.string.midr_v1_record_download_fail));

                leftButton.setText(R.string.cancel);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePanel();
                    }
                });

                rightButton.setText(R.string.midr_v1_record_download_retry);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry reuses the stored fileName, so only the download is repeated.
                        downloadFile();
                    }
                });
                break;

            case 6:
                LogUtil.debug(TAG, "updateState:" + newState);
                cancelPendingMessages();

                progressContainer.setVisibility(View.GONE);
                resultIcon.setVisibility(View.VISIBLE);
                resultIcon.setImageResource(R.mipmap.midrv1_ic_wifi_connect_success);
                buttonContainer.setVisibility(View.VISIBLE);
                mainActivity.setTitle(mainActivity.getString(R.string.midr_v1_record_download_success));

                leftButton.setText(R.string.midr_v1_record_view);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePanel();
                        Intent intent = mainActivity.createIntentTo(VideoPlayerActivity.class);
                        // The file is assigned in onSuccess before state 6 is posted, so it is
                        // set whenever this button can be clicked.
                        intent.putExtra("filePath", file.getAbsolutePath());
                        intent.putExtra("title", file.getName());
                        mainActivity.startActivity(intent);
                    }
                });

                rightButton.setText(R.string.midr_v1_record_back);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePanel();
                    }
                });
                break;
        }
    }

    /**
     * Shows the record icon and hides the download icon with no running animation, undoing a flip
     * left over from an earlier run.
     */
    private void resetProgressIcons() {
        recordIcon.clearAnimation();
        downloadIcon.clearAnimation();
        recordIcon.setVisibility(View.VISIBLE);
        downloadIcon.setVisibility(View.GONE);
    }

    /**
     * Builds and starts the icon flip: the record icon turns from 0 to -90 degrees while receding,
     * and when it ends it is hidden and the download icon turns from -90 back to 0 while coming
     * forward, each over 700 ms, both about a pivot 55 dp in from the left and top edges. Called
     * on each download attempt, so the flip replays every time.
     */
    private void createAnimations() {
        final float centerXRecord = NetworkUtils.dpToPx(getResources(), 55.0f);
        final float centerYRecord = NetworkUtils.dpToPx(getResources(), 55.0f);

        final float centerXDownload = NetworkUtils.dpToPx(getResources(), 55.0f);
        final float centerYDownload = NetworkUtils.dpToPx(getResources(), 55.0f);

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        recordAnimation = new FlipAnimation(getContext(), 0, -90, centerXRecord, centerYRecord, 5.0f, true);
        downloadAnimation = new FlipAnimation(getContext(), -90, 0, centerXDownload, centerYDownload, 5.0f, false);
        recordAnimation.setDuration(700);
        downloadAnimation.setDuration(700);
        recordAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                recordIcon.clearAnimation();
                recordIcon.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);
                downloadIcon.startAnimation(downloadAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        downloadAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                downloadIcon.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        recordIcon.startAnimation(recordAnimation);
    }

    /**
     * Ignored while the panel is not visible; otherwise clamps to 0..100, so -5 shows 0 and 130
     * shows 100.
     */
    private void setProgressValue(int progress) {
        if (getVisibility() != View.VISIBLE) return;

        if (progress < 0) progress = 0;
        if (progress > 100) progress = 100;
        progressBar.setProgress(progress);
    }

    /**
     * Removes queued ticks (101) and file-name messages (103), cancels the current download if
     * there is one, and puts the device name back as the title.
     */
    private void cancelPendingMessages() {
        handler.removeMessages(101);
        handler.removeMessages(103);
        if (!TextUtils.isEmpty(shareUrl)) {
            client.cancel(shareUrl);
        }
        mainActivity.setTitle(mainActivity.getDeviceName());
    }

    /**
     * Hides the panel and clears active; state is left unchanged, which is why reset sets it to 0
     * itself.
     */
    private void hidePanel() {
        active = false;
        setProgressValue(0);
        setVisibility(GONE);
        mainActivity.refreshTitleAndController();
    }

    /**
     * Cancels any pending record or download work and hides the panel.
     */
    public void reset() {
        stopped = false;
        // Set to 0 before cancelling, so onResume and message 103 find no step to continue.
        state = 0;
        cancelPendingMessages();
        hidePanel();
    }

    /**
     * During recording only stopped is set, so a name that arrives meanwhile waits in state 3.
     * During download the transfer is cancelled and, unless the stop-download dialog is open, the
     * failure screen is shown.
     */
    public void onStopRequested() {
        if (state == 1) {
            stopped = true;
        } else if (state == 4) {
            stopped = true;
            if (!TextUtils.isEmpty(shareUrl)) {
                client.cancel(shareUrl);
            }
            if (stopDownloadDialog == null || !stopDownloadDialog.isShowing()) {
                updateState(5, 0);
            }
        }
    }

    /**
     * Undoes onStopRequested when the activity returns, unless a stop-record dialog is still open
     * and the user must decide first. A clip waiting in state 3 is downloaded now; failure states
     * are redrawn, which also sets their title again.
     */
    public void onResume() {
        if (state == 1) {
            if (stopRecordDialog == null || !stopRecordDialog.isShowing()) {
                stopped = false;
            }
        } else if (state == 3) {
            if (stopRecordDialog == null || !stopRecordDialog.isShowing()) {
                stopped = false;
                downloadFile();
            }
        } else if (state == 5) {
            updateState(5, 0);
        } else if (state == 2) {
            updateState(2, 0);
        }
    }

    public class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // recording progress tick
                case 101:
                    // Each tick adds 1 to the progress 400 ms after the last; the message carrying
                    // 75 arrives after 75 x 400 ms = 30 s, and if no file name has come by then
                    // the recording fails.
                    if (msg.arg1 < 75) {
                        updateState(1, msg.arg1);
                        handler.sendMessageDelayed(handler.obtainMessage(101, msg.arg1 + 1, 0), 400L);
                    } else {
                        updateState(2, 0);
                    }
                    break;
                // recorded file name received
                case 103:
                    LogUtil.debug(TAG, "showShortRecord mState:" + state);
                    // Names arriving in any other state, such as after a failure or reset, are
                    // dropped.
                    if (state == 1) {
                        fileName = (String) msg.obj;
                        handler.removeMessages(101);
                        // The bar value at this moment, 0 to 74, becomes the starting point of the
                        // download progress.
                        recordedProgress = progressBar.getProgress();
                        LogUtil.debug(TAG, "showShortRecord mStopped:" + stopped);
                        LogUtil.debug(TAG, "showShortRecord file name:" + fileName);
                        if (stopped) {
                            updateState(3, recordedProgress);
                        } else {
                            updateState(4, recordedProgress);
                            downloadFile();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Starts the flip animation and downloads the recorded clip from the device's /SD/Share/
     * folder. Clears stopped first, since the posted callbacks drop their updates while it is set.
     */
    public void downloadFile() {
        createAnimations();
        stopped = false;
        NetworkUtils.bindProcessToWifi(mainActivity);
        // Keeps only the part after the last backslash; a name without one is used whole, since
        // lastIndexOf gives -1 and the substring starts at 0.
        final String name = fileName.substring(fileName.lastIndexOf("\\") + 1);
        shareUrl = "http://" + ApiUrls.getHost(getContext()) + "/SD/Share/" + name;
        client.download(shareUrl, null, new PanelTransferListener(ShortRecordPanel.this) {
            @Override
            public void onExists() {
            }

            @Override
            public void onProgress(final long total, final long progress) {
                // Skips the update once the weak reference to the panel has been cleared.
                if (!isPanelAlive()) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped) return;
                        // With an unknown or zero total the bar stays at recordedProgress.
                        if (total <= 0) {
                            updateState(4, recordedProgress);
                        } else {
                            // Scales the downloaded share into the remaining range: with
                            // recordedProgress 40, 50 of 100 bytes gives 40 + 50 * 60 / 100 = 70.
                            // The product is a long, so large byte counts are multiplied before
                            // the division without int overflow.
                            int val = recordedProgress + (int) (progress * (100 - recordedProgress) / total);
                            updateState(4, val);
                        }
                    }
                });
            }

            @Override
            public void onVerifying() {
            }

            @Override
            public void onCancel() {
                // A cancelled download only forgets its URL; the code that cancelled it sets the
                // screen.
                shareUrl = null;
            }

            @Override
            public void onSuccess(File file) {
                ShortRecordPanel.this.file = file;
                shareUrl = null;
                if (!isPanelAlive()) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            updateState(6, 100);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                shareUrl = null;
                if (!isPanelAlive()) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failure while stopped, for example after a stop dialog cancelled the
                        // transfer, leaves the screen to the dialog's choice.
                        if (!stopped) {
                            updateState(5, 0);
                        }
                    }
                });

            }

            @Override
            public void onNoSpace() {
                // Running out of space shows the same download failure screen as any other error.
                shareUrl = null;
                if (!isPanelAlive()) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            updateState(5, 0);
                        }
                    }
                });

            }
        }, true);
    }

    /**
     * Base for the download listener that holds the panel only through a weak reference, so the
     * callbacks can check isPanelAlive before posting work.
     */
    public abstract class PanelTransferListener implements DownloadListener {
        private WeakReference<ShortRecordPanel> panelRef;

        public PanelTransferListener(ShortRecordPanel panel) {
            panelRef = new WeakReference<>(panel);
        }

        public boolean isPanelAlive() {
            return panelRef.get() != null;
        }

    }

    public void onFileNameReady(String name) {
        // The name is queued as message 103 so it is handled on the UI thread by MessageHandler.
        handler.sendMessage(handler.obtainMessage(103, name));
    }

    /**
     * Returns true and consumes the back press only while the panel is visible. Recording and
     * downloading ask for confirmation first; any other state closes the panel at once.
     */
    public boolean handleBackPress() {
        if (getVisibility() == VISIBLE) {

            if (state == 1) {
                // Set before the dialog opens so a file name arriving while it is shown is held in
                // state 3.
                stopped = true;
                stopRecordDialog = new MessageDialog(mainActivity);
                stopRecordDialog.setMessage(mainActivity.getString(R.string.midr_v1_record_stop));
                stopRecordDialog.setLeftButton(mainActivity.getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopped = false;
                        // Cancelling resumes: if the name came in while the dialog was open the
                        // held clip is downloaded now; otherwise recording just goes on.
                        if (state == 3) {
                            downloadFile();
                        }
                    }
                });
                stopRecordDialog.setRightButton(mainActivity.getString(R.string.confirm), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reset();
                    }
                });
                stopRecordDialog.setCancelable(false);
                stopRecordDialog.show();
            } else if (state == 4) {
                // The transfer is cancelled at once; cancelling the dialog starts it again through
                // downloadFile.
                stopped = true;
                if (!TextUtils.isEmpty(shareUrl)) {
                    client.cancel(shareUrl);
                }
                stopDownloadDialog = new MessageDialog(getContext());
                stopDownloadDialog.setMessage(mainActivity.getString(R.string.midr_v1_record_download_stop));
                stopDownloadDialog.setLeftButton(mainActivity.getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopped = false;
                        downloadFile();
                    }
                });
                stopDownloadDialog.setRightButton(mainActivity.getString(R.string.confirm), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reset();
                    }
                });
                stopDownloadDialog.setCancelable(false);
                stopDownloadDialog.show();
            } else {
                reset();
            }
            return true;
        } else return false;
    }
}
