/*
 * Plays one video in a player fragment: either a local file path, or a file on the connected
 * device fetched over HTTP, which can also be downloaded or deleted. onCreate takes filePath,
 * title and fileNode from the saved bundle or the intent. A non-empty filePath selects local mode;
 * otherwise fileNode.mName drives the play URL, the download link and the delete request. For
 * device files, polling starts and the player is created 300 ms later, only if the activity is
 * still resumed; local files get the player at once. Orientation changes from the player and a
 * portrait-only full-screen toggle share the padding views and the margins that captureMargins
 * measures once.
 */
package com.ralledor.cardvr.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.mibetro.midrive.base.callback.Action;
import com.mibetro.midrive.base.ui.ActivityState;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.DownloadManager;
import com.mibetro.midrive.download.cache.FileNameGenerator;
import com.mibetro.midrive.download.proxy.ProxyServer;
import com.mibetro.midrive.viewer.BaseVideoPlayer;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.mibetro.midrive.viewer.VideoPlayerFactory;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.FileNode;
import com.ralledor.cardvr.net.Callback;
import com.ralledor.cardvr.net.request.DeleteRequest;
import com.ralledor.cardvr.service.PollingManager;

import java.io.File;

public class VideoPlayerActivity extends BaseDeviceActivity implements View.OnClickListener, VideoPlayerCallback {
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    /**
     * A non-empty value selects local mode through isLocalFile. When it is empty or null, the
     * video is on the device and fileNode must be set.
     */
    private String filePath;

    /**
     * Full display name of a local file, extension included. In local mode the downloader's namer
     * also returns it.
     */
    private String title;

    /**
     * Device file descriptor. mName is the URL path, the download link path, the delete target and
     * the broadcast extra, so it must be non-null whenever filePath is empty.
     */
    private FileNode fileNode;

    /**
     * setFullScreen copies its argument here, and toggleFullScreen does nothing while it is false.
     */
    private boolean isPortrait = true;

    /**
     * Full-screen state inside portrait. Only toggleFullScreen flips it.
     */
    private boolean isFullScreen;

    private View topPadding;

    private View abovePadding;

    private View belowPadding;

    /**
     * Measured once by captureMargins while aboveMargin is still zero or less. topMargin is the
     * on-screen y of topPadding and aboveMargin is the height of abovePadding; both are restored
     * from the saved bundle after recreation.
     */
    private int aboveMargin, topMargin;

    /**
     * Null before setupPlayer and after onDestroy, which is why every use checks it first.
     */
    private BaseVideoPlayer playerFragment;

    private DownloadManager downloadManager;

    /**
     * Progress dialog of the running download. Cancelling it, which onPause also does, cancels the
     * download through its OnCancelListener.
     */
    HorizontalProgressDialog downloadDialog;

    /**
     * Confirmation shown after the user cancels a download. Its left button and a back-cancel both
     * call downloadFile again for the same link.
     */
    MessageDialog cancelDialog;

    private View videoPlayerView;
    private View backgroundView;
    private View buttonContainer;
    private View downloadButton;
    private View deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midrv1_activity_video_player);

        // After recreation the saved bundle wins over the intent, so onSaveInstanceState must
        // write every value read here.
        if (savedInstanceState != null) {
            topMargin = savedInstanceState.getInt("TopMargin", 0);
            aboveMargin = savedInstanceState.getInt("AboveMargin", 0);

            filePath = savedInstanceState.getString("filePath");
            title = savedInstanceState.getString("title");
            fileNode = savedInstanceState.getParcelable("fileNode");
        } else {
            filePath = getIntent().getStringExtra("filePath");
            title = getIntent().getStringExtra("title");
            fileNode = getIntent().getParcelableExtra("fileNode");
        }
        // This local shadows the field, so the field keeps the full name with its extension for
        // the downloader.
        String title;
        // The extension is stripped only when the last dot is past index 0: "clip.mp4" becomes
        // "clip", while ".hidden" stays whole. For device files the text after the last slash is
        // taken first, so "/DCIM/A/clip.mp4" becomes "clip".
        if (isLocalFile()) {
            title = this.title;
            if (title.lastIndexOf(".") > 0) {
                title = title.substring(0, title.lastIndexOf("."));
            }
        } else {
            title = fileNode.mName.substring(fileNode.mName.lastIndexOf("/") + 1);
            if (title.lastIndexOf(".") > 0) {
                title = title.substring(0, title.lastIndexOf("."));
            }
        }
        setTitle(title);
        initPlayerViews();

        initDownloader();

        // For device files polling starts before playback. The player is set up 300 ms later, and
        // only if getState() is still ActivityState.OnReume, so an activity paused or finished in
        // that window never attaches a fragment.
        if (!isLocalFile()) {
            PollingManager.getInstance(this).startPolling(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getState() == ActivityState.OnReume) {
                        setupPlayer();
                    }
                }
            }, 300);
        } else {
            setupPlayer();
        }
    }

    /**
     * Builds a new DownloadManager that writes into a DCIM subfolder; startDownload calls it again
     * after the permission is granted. The namer ignores the link. In local mode it returns the
     * field title; in device mode it returns mName from the last slash on, slash included, so
     * "/DCIM/A/clip.mp4" gives "/clip.mp4".
     */
    private void initDownloader() {
        downloadManager = new DownloadManager.Builder(this)
                .setDirectory(DownloadManager.getDir(this, "DCIM/" + getString(R.string.midr_v1_dcim_directory)))
                .setNamer(new FileNameGenerator() {
                    @Override
                    public String generate(String link) {
                        return isLocalFile() ? title : fileNode.mName.substring(fileNode.mName.lastIndexOf("/"));
                    }
                }).build();
    }

    private boolean isLocalFile() {
        return !TextUtils.isEmpty(filePath);
    }

    private String getPlayUrl() {
        return isLocalFile() ? this.filePath : "http://" + ApiUrls.getHost(this) + fileNode.mName;
    }

    public void initPlayerViews(){
        topPadding = findViewById(R.id.top_padding);
        abovePadding = findViewById(R.id.above_padding);
        belowPadding = findViewById(R.id.below_padding);
        videoPlayerView = findViewById(R.id.video_player);
        buttonContainer = findViewById(R.id.btn_container);
        downloadButton = findViewById(R.id.download);
        deleteButton = findViewById(R.id.delete);

        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Returning true consumes every touch on the button container, so it does not pass through
        // to views behind it.
        buttonContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        backgroundView = findViewById(R.id.video_player_background);
        // The background starts transparent; hideControls and showControls fade it between alpha 0
        // and 1.
        backgroundView.setAlpha(0.0f);
        // The tap listener is attached only after 500 ms, so taps in the first half second do not
        // toggle full screen.
        backgroundView.postDelayed(new Runnable() {
            @Override
            public void run() {
                backgroundView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFullScreen();
                    }
                });
            }
        }, 500);

        // Local files have nothing to download or delete. INVISIBLE hides the buttons but keeps
        // their space in the layout.
        if (isLocalFile()) {
            buttonContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("filePath", filePath);
        outState.putString("title", title);
        outState.putParcelable("fileNode", fileNode);

        // Margins are saved only when positive. Zero means they were never measured, and onCreate
        // then falls back to 0 anyway.
        if (topMargin > 0) {
            outState.putInt("TopMargin", topMargin);
        }
        if (aboveMargin > 0) {
            outState.putInt("AboveMargin", aboveMargin);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the reference makes onBackPressed, deleteFile and showDownloadProgress skip the
        // player from here on.
        playerFragment = null;
    }

    /**
     * Creates a new player fragment on every call. For device files, when getSsid() is non-empty
     * and the phone's Wi-Fi is on that SSID, the URL is routed through ProxyServer; otherwise, or
     * when getInstance returns null, the direct URL is played.
     */
    public void setupPlayer() {
        LogUtil.verbose(TAG, getPlayUrl());

        playerFragment = VideoPlayerFactory.createPlayer();
        String url = getPlayUrl();
        if (!isLocalFile() && !TextUtils.isEmpty(getSsid()) && NetworkUtils.isConnectedToWifi(this, getSsid())) {
            ProxyServer proxy = ProxyServer.getInstance(this);
            if (proxy != null) {
                url = proxy.getProxyUrl(getPlayUrl(), false);
            }
        }
        playerFragment.setMediaUrl(url, null);
        playerFragment.setVideoPalyerActivity(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replacing also removes a player that the fragment manager restored after recreation.
        transaction.replace(R.id.video_player, playerFragment);
        transaction.commit();
    }

    public void exitActivity() {
        finish();
    }

    @Override
    public void onBackClick() {
        MessageDialog msgDlg = new MessageDialog(this);
        msgDlg.setMessage(getString(R.string.midr_v1_player_load_error));
        msgDlg.setCancelable(false);
        msgDlg.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    @Override
    public void onFullScreenClick() {

    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (playerFragment != null && playerFragment.onBackPressed()) {
            // Nothing need to do.
        } else if (isFullScreen) {
            toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setFullScreen(boolean full) {
        captureMargins();
        this.isPortrait = full;
        if (full) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (!isFullScreen) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(lp);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                showSystemUi();
                showTitleContainer();
                showControls();
            }
            ViewGroup.LayoutParams lp = topPadding.getLayoutParams();
            if (isFullScreen) {
                lp.height = topMargin + aboveMargin;
            } else {
                lp.height = aboveMargin;
            }
            topPadding.setVisibility(View.VISIBLE);
            abovePadding.setVisibility(View.GONE);
            belowPadding.setVisibility(View.GONE);
            topPadding.setLayoutParams(lp);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (!isFullScreen) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                hideSystemUi();
                hideTitleContainer();
                hideControls();
            }
            topPadding.setVisibility(View.GONE);
            abovePadding.setVisibility(View.VISIBLE);
            belowPadding.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.download) {
            startDownload();
        } else if (v.getId() == R.id.delete) {
            final MessageDialog msgDlg = new MessageDialog(this);
            msgDlg.setMessage(getString(R.string.midr_v1_video_delete_confirm));
            msgDlg.setLeftButton(getString(R.string.cancel), null);
            msgDlg.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteFile();
                }
            });
            msgDlg.show();
        }
    }

    /**
     * Portrait-only counterpart of setFullScreen, flipping isFullScreen and the window flags,
     * system bars, title and controls together. In full screen, the layout may draw from the
     * screen's top edge, and adding topMargin to topPadding puts the video back at the y it had
     * before.
     */
    public void toggleFullScreen() {
        if (!isPortrait) { // Only available in portrait
            return;
        }
        captureMargins();

        isFullScreen = !isFullScreen;
        if (isFullScreen) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            hideSystemUi();
            hideTitleContainer();
            hideControls();
        } else {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            showSystemUi();
            showTitleContainer();
            showControls();
        }
        ViewGroup.LayoutParams lp = topPadding.getLayoutParams();
        if (isFullScreen) {
            lp.height = topMargin + aboveMargin;
        } else {
            lp.height = aboveMargin;
        }
        topPadding.setLayoutParams(lp);
    }

    /**
     * Measures only while aboveMargin is not positive, so values taken in the original layout
     * survive later calls made after the paddings are hidden. Both paddings are then set to GONE
     * on every call.
     */
    private void captureMargins() {
        if (aboveMargin <= 0) {
            int[] location = new int[2];
            topPadding.getLocationOnScreen(location);
            topMargin = location[1];
            aboveMargin = abovePadding.getHeight();
        }
        abovePadding.setVisibility(View.GONE);
        belowPadding.setVisibility(View.GONE);
    }

    /**
     * Read-modify-write keeps any other system UI flags already set. The sticky immersive flag
     * lets a swipe show the bars for a while without leaving this mode.
     */
    public void hideSystemUi(){
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;   // hide navigation bar
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void showSystemUi(){
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;   // show navigation bar
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * The final alpha is set first, then the 200 ms animation fades from 0 to 1. clearAnimation
     * stops a fade still running from the previous switch.
     */
    public void hideControls(){
        buttonContainer.setVisibility(View.GONE);
        backgroundView.setAlpha(1.0f);
        backgroundView.clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        backgroundView.startAnimation(animation);
    }

    /**
     * The buttons come back only for device files; local files keep them invisible, as
     * initPlayerViews set them.
     */
    public void showControls(){
        if(!isLocalFile()){
            buttonContainer.setVisibility(View.VISIBLE);
        }else{
            buttonContainer.setVisibility(View.INVISIBLE);
        }
        backgroundView.setAlpha(0.0f);
        backgroundView.clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(200);
        backgroundView.startAnimation(animation);
    }

    /**
     * Pauses playback and shows the loading indicator. A local file is deleted on a worker thread,
     * then the activity closes on the handler thread whatever File.delete returned. A device file
     * goes through DeleteRequest for mName. On success, a local broadcast carries the name before
     * the activity closes; a false result or an error shows a toast and stays.
     */
    private void deleteFile() {
        showLoading();
        if(playerFragment != null){
            playerFragment.pauseVideo();
        }
        if (isLocalFile()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(filePath);
                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            exitActivity();
                        }
                    });
                }
            }).start();
        } else {
            new DeleteRequest(this, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    hideLoading();
                    if (success) {
                        showToast(getString(R.string.midr_v1_delete_success));

                        LocalBroadcastManager local = LocalBroadcastManager.getInstance(VideoPlayerActivity.this);
                        Intent intent = new Intent("action.delete.devcie.file");
                        intent.putExtra("name", fileNode.mName);
                        local.sendBroadcast(intent);

                        exitActivity();
                    } else {
                        showToast(getString(R.string.midr_v1_delete_fail));
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    hideLoading();
                    showToast(getString(R.string.midr_v1_delete_fail));
                }
            }).startFor(fileNode.mName);
        }
    }

    private void startDownload() {
        // The action runs only once WRITE_EXTERNAL_STORAGE is granted. It rebuilds the downloader
        // before opening the progress dialog.
        requestPermissions(new Action() {
            @Override
            public void execute() {
                initDownloader();
                showDownloadProgress();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling rather than dismissing the progress dialog fires its OnCancelListener, so
        // leaving the screen also cancels the running download.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.cancel();
        }
    }

    private void showDownloadProgress() {
        // The link is always built from fileNode; the download button is only visible for device
        // files.
        final String link = "http://" + ApiUrls.getHost(this) + fileNode.mName;
        int size = (int) (fileNode.mSize / 1024);
        String title = fileNode.mName.substring(fileNode.mName.lastIndexOf("/") + 1);

        // The screen stays on until one of downloadFile's final callbacks clears the flag.
        videoPlayerView.setKeepScreenOn(true);
        if(playerFragment != null){
            playerFragment.pauseVideo();
        }

        downloadDialog = new HorizontalProgressDialog(this);
        downloadDialog.setMessage(getString(R.string.midr_v1_downloading));
        downloadDialog.setProgressInfo("0%", 0);
        // There are two cancel paths. This listener runs when the dialog itself is cancelled and
        // only cancels the download. The dialog's cancel button cancels the download, then asks
        // for confirmation. Confirm cancels the dialog, while the left button or back calls
        // downloadFile again.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadManager.cancel(link);
            }
        });
        downloadDialog.setCancelListener(new HorizontalProgressDialog.CancelListener() {

            @Override
            public void onCancel() {
                downloadManager.cancel(link);

                cancelDialog = new MessageDialog(VideoPlayerActivity.this);
                cancelDialog.setMessage(getString(R.string.midr_v1_download_cancel_message));
                cancelDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadFile(link);
                    }
                });
                cancelDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadDialog.cancel();
                    }
                });
                cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadFile(link);
                    }
                });
                cancelDialog.show();
            }
        });
        downloadDialog.show();

        // The download starts only after the dialog is showing, so the first progress update has a
        // visible dialog.
        downloadFile(link);
    }

    private void downloadFile(final String link) {
        downloadManager.download(link, null, new DownloadListener() {

            @Override
            public void onExists() {
            }

            @Override
            public void onProgress(long total, long progress) {
                // The multiplication is done in long, so large files do not overflow: progress
                // 3,000,000 of total 12,000,000 gives 300,000,000 / 12,000,000 = 25.
                int percent = (int) (progress * 100 / total);
                downloadDialog.setProgressInfo(percent + "%", percent);
            }

            @Override
            public void onVerifying() {
            }

            @Override
            public void onCancel() {
                videoPlayerView.setKeepScreenOn(false);
            }

            @Override
            public void onSuccess(File file) {
                downloadDialog.setProgressInfo("100%", 100);
                downloadDialog.dismiss();
                videoPlayerView.setKeepScreenOn(false);
                showToast(getString(R.string.midr_v1_download_success));
            }

            @Override
            public void onError() {
                downloadDialog.dismiss();
                videoPlayerView.setKeepScreenOn(false);
                showToast(getString(R.string.midr_v1_download_fail));
            }

            @Override
            public void onNoSpace() {
                downloadDialog.dismiss();
                videoPlayerView.setKeepScreenOn(false);
                showToast(getString(R.string.midr_v1_download_storage_unavailable));
            }
        }, true);
    }
}
