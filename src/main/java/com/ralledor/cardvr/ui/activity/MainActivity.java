/*
 * Drives the main screen of a dash-cam client. On each resume it runs a chain of asynchronous
 * steps: connection check, timestamp, menu settings, live stream URL, record status and, when
 * needed, a camera-mode switch. Each step records a numeric stage in currentState through
 * updateStateInfo, and each callback acts only if the activity is still resumed and currentState
 * still equals its own stage, so replies that arrive after a pause or a later step are dropped. A
 * failed step is retried up to three attempts and then shows a tappable error that resumes from
 * that step. After stage 10 the player loads the chosen stream, and push packets from the file
 * transfer listener update the mode fields and short-record file names.
 */
package com.ralledor.cardvr.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.mibetro.midrive.base.callback.Action;
import com.mibetro.midrive.base.ui.ActivityState;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.viewer.BaseMediaViewer;
import com.mibetro.midrive.viewer.MediaViewerFactory;
import com.mibetro.midrive.viewer.VideoPlayerCallback;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.CarDVRecordStatus;
import com.ralledor.cardvr.model.CarDVTimestamp;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.MenuSettings;
import com.ralledor.cardvr.model.OtaInfo;
import com.ralledor.cardvr.net.Callback;
import com.ralledor.cardvr.net.request.ExactOkRequest;
import com.ralledor.cardvr.net.request.LiveExitRequest;
import com.ralledor.cardvr.net.request.MenuSettingsRequest;
import com.ralledor.cardvr.net.request.RecordStatusRequest;
import com.ralledor.cardvr.net.request.RtspAvRequest;
import com.ralledor.cardvr.net.request.TimestampRequest;
import com.ralledor.cardvr.service.PollingManager;
import com.ralledor.cardvr.ui.filetransfer.DeviceMessageListener;
import com.ralledor.cardvr.ui.filetransfer.FileTransferManager;
import com.ralledor.cardvr.ui.view.ShortRecordPanel;
import com.ralledor.cardvr.ui.view.VideoPreviewContainer;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Also receives player callbacks for back and full-screen clicks, and switches the window between
 * portrait and landscape full screen.
 */
public class MainActivity extends BaseDeviceActivity implements View.OnClickListener, VideoPlayerCallback {
    private static final String logTag = MainActivity.class.getSimpleName();

    private View anchorView;
    private VideoPreviewContainer previewContainer;
    private ShortRecordPanel shortRecordPanel;
    public View operateArea;
    private View shortRecordButton;
    private View shortRecordInfo;
    private View browserButton;
    private View settingButton;
    private View otaButton;

    private OtaInfo otaInfo;

    /**
     * Taken from the viewer factory in onCreate; every use except handleModeChange checks it for
     * null.
     */
    private BaseMediaViewer videoPlayer;

    /**
     * Chosen in requestLiveUrl from the stream type the device reports and handed to the player
     * before record status is read.
     */
    private String mediaUrl;
    /**
     * Is -1 at start and after onPause, which matches no stage, so any reply still pending is
     * ignored; otherwise it holds 0 to 10 as described at updateStateInfo.
     */
    private int currentState = -1;

    /**
     * Holds the last non-null timestamp reply and is copied into the device record during the menu
     * settings step; a failed request leaves an older value in place.
     */
    private CarDVTimestamp deviceTimestamp;

    /**
     * Static, so it is shared by every instance. applyRecordStatus sets it to the raw device mode,
     * and handleModeChange sets it to either "Videomode" or "NotVideomode".
     */
    public static String currentMode = "";
    /**
     * Last mode seen in a push packet; handleModeChange ignores packets that repeat it.
     */
    public static String previousMode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.midrv1_activity_main);
        videoPlayer = MediaViewerFactory.getViewer();
        videoPlayer.setVideoPalyerActivity(this);
        // Looked up by device model and read only by isOtaAvailable.
        otaInfo = MstarDeviceManager.getInstance(this).getOtaInfo(getModel());
        // Must run after the player is created, because attachPreview receives it.
        initViews();
        setTitle(getDeviceName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoPlayer != null) {
            // Passes the player the same back action that onBackPressed uses, each time the
            // activity leaves the foreground.
            videoPlayer.onBackPressed();
        }
        // The panel hears about the stop only while it reports itself active.
        if (isShortRecordReady()) {
            shortRecordPanel.onStopRequested();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isShortRecordReady()) {
            // Mirrors onStop so an active panel resumes when the activity returns.
            shortRecordPanel.onResume();
        }
    }

    private void initViews() {
        anchorView = findViewById(R.id.anchor);
        previewContainer = findViewById(R.id.video_preview_container);
        previewContainer.attachPreview(this, videoPlayer);
        shortRecordPanel = findViewById(R.id.short_record_panel);
        operateArea = findViewById(R.id.operate_area);
        shortRecordButton = findViewById(R.id.short_record);
        shortRecordInfo = findViewById(R.id.short_record_info);
        browserButton = findViewById(R.id.browser);
        settingButton = findViewById(R.id.setting);
        otaButton = findViewById(R.id.ota);

        shortRecordPanel.setMainActivity(this);
        // Every action stays disabled until updateStateInfo reaches stage 10; only the OTA button
        // depends on the upgrade check at this point.
        shortRecordButton.setEnabled(false);
        shortRecordInfo.setVisibility(View.INVISIBLE);
        browserButton.setEnabled(false);
        settingButton.setEnabled(false);
        otaButton.setEnabled(isOtaAvailable());

        shortRecordButton.setOnClickListener(this);
        browserButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        otaButton.setOnClickListener(this);
    }

    public boolean isOtaAvailable() {
        // All four conditions must hold: upgrade info exists, its file path is non-empty, that
        // file exists on disk, and the firmware from getFWversion is older than the package
        // version according to NetworkUtils.isVersionOlder.
        return otaInfo != null
                && !TextUtils.isEmpty(otaInfo.getFile())
                && new File(otaInfo.getFile()).exists()
                && NetworkUtils.isVersionOlder(getFWversion(), otaInfo.getVersion());
    }

    public boolean isShortRecordReady() {
        // A panel that is missing or inactive counts as not ready, so lifecycle and reset calls
        // skip it.
        return shortRecordPanel != null && shortRecordPanel.isActive();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.short_record) {
            // Recording starts only from the granted-permission action; null is passed as the
            // second action.
            requestPermissions(
                    new Action() {
                        @Override
                        public void execute() {
                            if (videoPlayer != null) {
                                // Hides the player controls before the panel takes over recording.
                                videoPlayer.showController(false);
                            }
                            shortRecordPanel.startRecord();
                        }
                    },
                    null,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (v.getId() == R.id.browser) {
            startActivity(createIntentTo(BrowserActivity.class));
        } else if (v.getId() == R.id.setting) {
            startActivity(createIntentTo(DeviceSettingActivity.class));
        } else if (v.getId() == R.id.ota) {
            // Checked again at tap time, because the file or firmware version may have changed
            // since the button was enabled.
            if (isOtaAvailable()) {
                startActivity(createIntentTo(FWUpgradeActivity.class));
            }
        }
    }

    private void requestInitialState() {
        // A fresh chain always begins at attempt 0, so earlier failures do not count against it.
        waitForDeviceReady(0);
    }

    // Even states are steps in progress, odd states below 10 are failed steps that can be retried, 10 is ready.
    public void updateStateInfo(int state, int code) {
        LogUtil.debug(logTag, "updateStateInfo:    " + state);
        currentState = state;
        // Even stages 0 to 8 show the loading view, odd stages 1 to 9 show an error whose tap
        // retries that step, and 10 hides the status. Any other value, such as -1, leaves the
        // status view as it is but still disables the buttons below.
        switch (currentState) {
            case 0:
                clearStateView();
                break;
            case 1:
                setStateClickListener(1);
                break;
            case 2:
                clearStateView();
                break;
            case 3: {
                setStateClickListener(3);
                break;
            }
            case 4:
                clearStateView();
                break;
            case 5:
                setStateClickListener(5);
                break;
            case 6:
                clearStateView();
                break;
            case 7: {
                setStateClickListener(7);
                break;
            }
            case 8:
                clearStateView();
                break;
            case 9: {
                setStateClickListener(9);
                break;
            }
            case 10:
                previewContainer.hideStatus();
                break;
        }
        // The buttons are enabled only at stage 10, so browsing, settings and short recording
        // cannot start in the middle of the chain.
        if (currentState != 10) {
            shortRecordButton.setEnabled(false);
            shortRecordInfo.setVisibility(View.INVISIBLE);
            browserButton.setEnabled(false);
            settingButton.setEnabled(false);
            otaButton.setEnabled(false);
        } else {
            shortRecordButton.setEnabled(true);
            shortRecordInfo.setVisibility(View.VISIBLE);
            browserButton.setEnabled(true);
            settingButton.setEnabled(true);
            // Even when ready, the OTA button also needs an upgrade package that applies.
            otaButton.setEnabled(isOtaAvailable());
        }
    }

    /**
     * Maps a failed stage to the step that failed and restarts that step at attempt 2, so a tap
     * gives one more try before the limit of three. For example, tapping the error for stage 5
     * calls requestLiveUrl(2); if that fails, the retry runs with attempt 3 and stage 5 is shown
     * again.
     */
    public void setStateClickListener(final int state) {

        View.OnClickListener clickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isShortRecordReady()) {
                            // Resets an active recording panel before any retry, so a
                            // half-finished recording is not carried into the new chain.
                            shortRecordPanel.reset();
                        }
                        switch (state) {
                            case 1 :
                                waitForDeviceReady(2);
                                break;
                            case 3 :
                                requestMenuSettings(2);
                                break;
                            case 5 :
                                requestLiveUrl(2);
                                break;
                            case 7 :
                            // A failed mode switch (9) restarts from record status, as 7 does, so
                            // the mode is read again before another switch is tried.
                            case 9 :
                                requestRecordStatus(2);
                                break;
                            default:
                                break;

                        }
                    }
                };
        // The error view keeps this listener, so each tap starts a new retry.
        previewContainer.showError(clickListener);
    }

    public void clearStateView() {
        previewContainer.showLoading();
    }

    @Override
    public void onBackPressed() {
        // Back is offered first to the player, then to the short-record panel; the empty branches
        // mean one of them took it. The exit dialog appears only when neither did.
        if (videoPlayer != null && videoPlayer.onBackPressed()) {
        } else if (shortRecordPanel.handleBackPress()) {
        } else {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(getString(R.string.midr_v1_home_exit_toast));
            // A null listener is passed for the cancel button.
            dialog.setLeftButton(getString(R.string.cancel), null);
            dialog.setRightButton(
                    getString(R.string.confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitApp();
                        }
                    });
            dialog.show();
        }
    }

    public void exitApp() {
        // Exit requests are built on the application context inside logoutAndExit, so they can
        // still report after finish.
        logoutAndExit();
        finish();
    }

    /**
     * The attempts argument counts connection checks; the fourth call, with 3, shows stage 1
     * instead of checking again.
     */
    private void waitForDeviceReady(final int attempts) {
        // Nothing runs unless the activity is resumed, so delayed retries posted before a pause do
        // nothing.
        if (getState() == ActivityState.OnReume) {
            if (attempts >= 3) {
                updateStateInfo(1, 0);
            } else {
                // Stage 0 is set before the check so the callback can tell whether it is still
                // current.
                updateStateInfo(0, 0);
                PollingManager.getInstance(this)
                        .checkConnection(
                                new com.mibetro.midrive.base.callback.Callback<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) {
                                        // The reply is acted on only while resumed and still at
                                        // stage 0; a retry tap or a pause in the meantime discards
                                        // it.
                                        if (getState() == ActivityState.OnReume
                                                && currentState == 0) {
                                            if (aBoolean) {
                                                requestTimestamp();
                                            } else {
                                                // Retries after 400 ms. With checks that keep
                                                // failing, attempts 0, 1 and 2 each wait 400 ms, and
                                                // then the call with 3 shows stage 1.
                                                handler.postDelayed(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                waitForDeviceReady(attempts + 1);
                                                            }
                                                        },
                                                        400);
                                            }
                                        }
                                    }
                                });
            }
        }
    }

    /**
     * Has no stage of its own and no retry: success and error both go on to menu settings, so a
     * missing timestamp never blocks the chain.
     */
    public void requestTimestamp() {
        new TimestampRequest(
                this,
                new Callback<CarDVTimestamp>() {
                    @Override
                    public void onSuccess(CarDVTimestamp carDVTimestamp) {
                        // A null reply keeps the previously stored timestamp.
                        if (carDVTimestamp != null) {
                            deviceTimestamp = carDVTimestamp;
                        }
                        requestMenuSettings(0);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        requestMenuSettings(0);
                    }
                })
                .start();
    }

    /**
     * Same pattern as waitForDeviceReady, with stage 2 while running and stage 3 after three
     * failed attempts.
     */
    private void requestMenuSettings(final int attempts) {
        if (getState() == ActivityState.OnReume) {
            if (attempts >= 3) {
                updateStateInfo(3, 0);
            } else {
                updateStateInfo(2, 0);
                new MenuSettingsRequest(
                        this,
                        new Callback<MenuSettings>() {
                            @Override
                            public void onSuccess(MenuSettings menuSettings) {
                                // Replies are applied only while resumed and still at stage 2.
                                if (getState() == ActivityState.OnReume && currentState == 2) {
                                    if (menuSettings != null) {
                                        // Only non-empty fields are copied onto the stored device,
                                        // so a blank value in the reply never overwrites a known
                                        // one; the firmware date is checked for null because it is
                                        // not a string.
                                        DBDevice dbDevice = getDevice();
                                        if (!TextUtils.isEmpty(menuSettings.getLCDPower())) {
                                            dbDevice.setLCDPower(menuSettings.getLCDPower());
                                        }
                                        if (!TextUtils.isEmpty(menuSettings.getGSensor())) {
                                            dbDevice.setGSensor(menuSettings.getGSensor());
                                        }
                                        if (!TextUtils.isEmpty(menuSettings.getFWversion())) {
                                            dbDevice.setFWversion(menuSettings.getFWversion());
                                        }
                                        if (menuSettings.getFWversionDate() != null) {
                                            dbDevice.setFWversionDate(
                                                    menuSettings.getFWversionDate());
                                        }
                                        if (!TextUtils.isEmpty(menuSettings.getApkPwrOnWifi())) {
                                            dbDevice.setApkPwrOnWifi(menuSettings.getApkPwrOnWifi());
                                        }
                                        if (!TextUtils.isEmpty(menuSettings.getApkLanguage())) {
                                            dbDevice.setApkLanguage(menuSettings.getApkLanguage());
                                        }
                                        if (!TextUtils.isEmpty(menuSettings.getApkTFStatus())) {
                                            dbDevice.setApkTFStatus(menuSettings.getApkTFStatus());
                                        }
                                        if (!TextUtils.isEmpty(
                                                menuSettings.getApkEventStorageAvailable())) {
                                            dbDevice.setApkEventStorageAvailable(
                                                    menuSettings.getApkEventStorageAvailable());
                                        }
                                        if (!TextUtils.isEmpty(
                                                menuSettings.getApkNormalStorageAvailable())) {
                                            dbDevice.setApkNormalStorageAvailable(
                                                    menuSettings.getApkNormalStorageAvailable());
                                        }
                                        // Adds the timestamp kept by requestTimestamp, if one was
                                        // received.
                                        if (deviceTimestamp != null) {
                                            dbDevice.setTimestamp(deviceTimestamp.getDate());
                                        }
                                        // Called only after the fields were copied, that is, when
                                        // the reply was not null.
                                        reloadDevice();
                                    }
                                    // A null reply still counts as success and moves on to the
                                    // live URL.
                                    requestLiveUrl(0);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                if (getState() == ActivityState.OnReume && currentState == 2) {
                                    // Only errors are retried, 400 ms apart; once the attempt
                                    // count reaches 3 the next call shows stage 3.
                                    handler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestMenuSettings(attempts + 1);
                                                }
                                            },
                                            400);
                                }
                            }
                        })
                        .start();
            }
        }
    }

    /**
     * Stage 4 while running and stage 5 after three failed attempts; it is also called directly
     * from the retry listener.
     */
    public void requestLiveUrl(final int attempt) {
        if (getState() == ActivityState.OnReume) {
            if (attempt >= 3) {
                updateStateInfo(5, 0);
                return;
            }

            updateStateInfo(4, 0);
            // Read once, so every URL built in this attempt uses the same host.
            final String hostAddress = ApiUrls.getHost(this);
            new RtspAvRequest(
                    this,
                    new Callback<Integer>() {
                        @Override
                        public void onSuccess(Integer integer) {
                            if (getState() != ActivityState.OnReume || currentState != 4) {
                                return;
                            }
                            // Falls back to MJPEG when the device reports no known RTSP stream type
                            mediaUrl = "http://" + hostAddress + "/cgi-bin/liveMJPEG";
                            if (integer != null) {
                                try {
                                    switch (integer) {
                                        case 1:
                                            mediaUrl =
                                                    "rtsp://" + hostAddress + "/liveRTSP/av1";
                                            break;
                                        case 2:
                                            mediaUrl = "rtsp://" + hostAddress + "/liveRTSP/v1";
                                            break;
                                        case 3:
                                            mediaUrl =
                                                    "rtsp://" + hostAddress + "/liveRTSP/av2";
                                            break;
                                        case 4:
                                            mediaUrl =
                                                    "rtsp://" + hostAddress + "/liveRTSP/av4";
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Only stores the URL; playback begins when applyRecordStatus
                                // calls load.
                                if (videoPlayer != null) {
                                    videoPlayer.setMediaUrl(mediaUrl);
                                }
                                // The next step always starts with a fresh attempt count.
                                requestRecordStatus(0);
                            } else {
                                handler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                requestLiveUrl(attempt + 1);
                                            }
                                        },
                                        100);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            if (getState() == ActivityState.OnReume && currentState == 4) {
                                handler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                requestLiveUrl(attempt + 1);
                                            }
                                        },
                                        100);
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Stage 6 while running and stage 7 after three failed attempts; both errors and null replies
     * are retried after 100 ms.
     */
    private void requestRecordStatus(final int attempt) {
        if (getState() == ActivityState.OnReume) {
            if (attempt >= 3) {
                updateStateInfo(7, 0);
            } else {
                updateStateInfo(6, 0);
                new RecordStatusRequest(
                        this,
                        new Callback<CarDVRecordStatus>() {
                            @Override
                            public void onSuccess(CarDVRecordStatus carDVRecordStatus) {
                                if (getState() == ActivityState.OnReume
                                        && currentState == 6) {
                                    if (carDVRecordStatus != null) {
                                        // A supported mode sets stage 10 before applying the
                                        // status, so the buttons are enabled before the player
                                        // loads. Any other mode goes to the mode switch step.
                                        if (isSupportedMode(carDVRecordStatus.getMode())) {
                                            updateStateInfo(10, 0);
                                            applyRecordStatus(carDVRecordStatus);
                                        } else {
                                            requestCameraMode(carDVRecordStatus, 0);
                                        }
                                    } else {
                                        handler.postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        requestRecordStatus(attempt + 1);
                                                    }
                                                },
                                                100);
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                if (getState() == ActivityState.OnReume
                                        && currentState == 6) {
                                    handler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestRecordStatus(attempt + 1);
                                                }
                                            },
                                            100);
                                }
                            }
                        })
                        .start();
            }
        }
    }

    /**
     * Stage 8 while running and stage 9 after three failed attempts. It keeps the status read
     * earlier so it can apply it after the switch.
     */
    private void requestCameraMode(final CarDVRecordStatus carDVRecordStatus, final int attempt) {
        if (getState() == ActivityState.OnReume) {
            if (attempt >= 3) {
                updateStateInfo(9, 0);
            } else {
                updateStateInfo(8, 0);
                new ExactOkRequest(
                        this,
                        new Callback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                if (getState() == ActivityState.OnReume && currentState == 8) {
                                    // Only a true reply counts as switched; false is retried like
                                    // an error, 100 ms later.
                                    if (aBoolean) {
                                        updateStateInfo(10, 0);
                                        // The mode is set to "VIDEO" locally rather than read
                                        // again from the device, so the isSupportedMode check in
                                        // applyRecordStatus passes.
                                        carDVRecordStatus.setMode("VIDEO");
                                        applyRecordStatus(carDVRecordStatus);
                                    } else {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestCameraMode(carDVRecordStatus, attempt + 1);
                                            }
                                        }, 100);
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                if (getState() == ActivityState.OnReume && currentState == 8) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestCameraMode(carDVRecordStatus, attempt + 1);
                                        }
                                    }, 100);
                                }
                            }
                        })
                        .start();
            }
        }
    }

    /**
     * Within this class it is called only with modes that passed isSupportedMode or were set to
     * "VIDEO", so those paths end in load.
     */
    public void applyRecordStatus(CarDVRecordStatus carDVRecordStatus) {
        currentMode = carDVRecordStatus.getMode();
        // A raw mode of "Videomode" is stored as previousMode "VIDEO", so a push packet that
        // reports "VIDEO" afterwards is treated as no change.
        if (currentMode.equals("Videomode")) {
            previousMode = "VIDEO";
        }
        if (!isSupportedMode(currentMode)) {
            // Message 2 goes through onHandleMessage and shows stage 9.
            handler.sendEmptyMessage(2);
        } else {
            if (videoPlayer != null) {
                videoPlayer.load();
            }
        }
    }

    /**
     * Handles modes from push packets. Null modes and modes equal to previousMode are ignored, so
     * a repeated packet does nothing.
     */
    public void handleModeChange(CarDVRecordStatus carDVRecordStatus) {
        if (carDVRecordStatus.getMode() != null
                && !carDVRecordStatus.getMode().equals(previousMode)) {
            // "CAMERA" is compared case-sensitively and the other three ignoring case. For
            // example, "Capturemode" passes isSupportedMode but lands in the else branch here,
            // which stops the player and posts message 1, giving stage 9.
            if (carDVRecordStatus.getMode().equals("CAMERA")
                    || carDVRecordStatus.getMode().equalsIgnoreCase("BURST")
                    || carDVRecordStatus.getMode().equalsIgnoreCase("TIMELAPSE")
                    || carDVRecordStatus.getMode().equalsIgnoreCase("VIDEO")) {
                currentMode = "Videomode";
                LogUtil.verbose(
                        "RESET",
                        "=MODE Changed " + carDVRecordStatus.getMode());
            } else {
                currentMode = "NotVideomode";
                videoPlayer.stop();
                // Message 1 is handled in onHandleMessage and shows stage 9, whose retry reads the
                // record status again.
                handler.sendEmptyMessage(1);
            }
            // Stored as received, so a later packet with the same mode is skipped.
            previousMode = carDVRecordStatus.getMode();
        }
    }

    public boolean isSupportedMode(String str) {
        // Exact, case-sensitive matches only; for example, "video" in lowercase is rejected,
        // unlike in handleModeChange.
        return !TextUtils.isEmpty(str)
                && (str.equals("Videomode")
                        || str.equals("VIDEO")
                        || str.equals("Capturemode")
                        || str.equals("CAMERA")
                        || str.equals("BURST")
                        || str.equals("TIMELAPSE"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The packet listener is registered before the chain restarts from the connection check.
        registerStreamListener();
        requestInitialState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting -1 makes every pending callback fail its stage check, because each one compares
        // against its own stage number.
        currentState = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any Throwable from tearing down the transfer manager is caught here, so onDestroy
            // still returns normally.
            FileTransferManager.getInstance().finalize();
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean isFullScreen() {
        // The player is always told this screen is not full screen.
        return false;
    }

    @Override
    public void setFullScreen(boolean portrait) {
        // True restores the portrait, windowed layout with anchor, system bars and title shown;
        // false switches to landscape full screen and hides them. The flags are cleared and set
        // symmetrically so each branch undoes the other.
        if (portrait) {
            anchorView.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Clears only the full-screen bit and keeps the other window flags.
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            showSystemUi();
            showTitleContainer();
        } else {
            anchorView.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            hideSystemUi();
            hideTitleContainer();
        }
    }

    public void hideSystemUi() {

        // Reads the current flags and changes only these two bits, so other visibility flags set
        // elsewhere are kept.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void showSystemUi() {

        int flags = getWindow().getDecorView().getSystemUiVisibility();
        // Clears the same two bits that hideSystemUi sets.
        flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onBackClick() {
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        updateStateInfo(1, 0);
    }

    @Override
    public void onFullScreenClick() {
        if (videoPlayer != null) {
            videoPlayer.onBackPressed();
        }
        updateStateInfo(1, 0);
    }

    /**
     * Shows the operate area and the player controls again, for example after the short-record
     * panel hid them.
     */
    public void refreshTitleAndController() {
        setTitle(getDeviceName());
        operateArea.setVisibility(View.VISIBLE);
        if (videoPlayer != null) {
            videoPlayer.showController(true);
        }
    }

    /**
     * Posts the work to the activity handler, so packet handling runs there one message at a time.
     */
    private void handleDeviceEvent(final String packet) {
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.debug(logTag, packet);
                        // File names are passed to the panel whatever the activity state, so a
                        // recording can finish while paused.
                        String fileName = FileTransferManager.parseFileName(packet);
                        if (!TextUtils.isEmpty(fileName)) {
                            shortRecordPanel.onFileNameReady(fileName);
                        }
                        // Modes are parsed only while resumed; a mode packet that arrives while
                        // paused is not recorded in previousMode.
                        if (getState() == ActivityState.OnReume) {
                            CarDVRecordStatus carDVRecordStatus = new CarDVRecordStatus();
                            carDVRecordStatus.setMode(FileTransferManager.parseMode(packet));
                            carDVRecordStatus.setStatus(FileTransferManager.parseStatus(packet));
                            handleModeChange(carDVRecordStatus);
                            // The parsed address is only logged.
                            String deviceIp = FileTransferManager.parseDeviceIp(packet);
                            if (deviceIp != null) {
                                LogUtil.verbose(
                                        "StreamPlayFragment",
                                        "===Get device IP Address " + deviceIp);
                            }
                        }
                    }
                });
    }

    private void registerStreamListener() {
        FileTransferManager.getInstance().registerListener(streamListener);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 1:
            case 2:
                updateStateInfo(9, 0);
                return;
            default:
                return;
        }
    }

    /**
     * If the phone is not on the network whose BSSID matches getMac, the process is only unbound
     * from the network. Otherwise a live-exit request is sent first, and on success or error the
     * process is unbound and Wi-Fi networks matching the pattern are disconnected.
     */
    private void logoutAndExit() {
        MstarDeviceManager.getInstance(this).removeAppBackGround();
        if (!NetworkUtils.isConnectedToBssid(this, getMac())) {
            NetworkUtils.unbindProcessFromNetwork(this);
        } else {
            // The application context is used because finish is called right after this method
            // returns, before the request replies.
            final Context context = getApplication();
            new LiveExitRequest(
                    context,
                    new Callback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean exactResponse) {
                            LogUtil.verbose(logTag, "ExitRtsp success!!!");
                            NetworkUtils.unbindProcessFromNetwork(MainActivity.this);
                            NetworkUtils.disconnectWifi(
                                    context, false, Pattern.compile(".*midr-cardvr-v1.*"));
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            NetworkUtils.unbindProcessFromNetwork(MainActivity.this);
                            NetworkUtils.disconnectWifi(
                                    context, false, Pattern.compile(".*midr-cardvr-v1.*"));
                        }
                    })
                    .start();
        }
    }

    /**
     * Every packet goes to handleDeviceEvent; registration happens in onResume.
     */
    private DeviceMessageListener streamListener =
            new DeviceMessageListener() {
                @Override
                public void onMessage(String packet) {
                    handleDeviceEvent(packet);
                }
            };
}
