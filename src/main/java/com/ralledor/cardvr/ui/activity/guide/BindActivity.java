/*
 * Walks the user through binding a camera reached over Wi-Fi. It first asks the camera for
 * authorization while a progress ring counts up for about 30 seconds. It then fetches the camera's
 * timestamp and menu settings, saves the device for the current user and offers to open the main
 * screen. Every step is driven by messages on the base class handler: the same what code both
 * starts and ticks each phase, and arg1 tells them apart (0 at start, the current progress
 * afterwards). Request callbacks report outcomes by posting messages, and setState redraws the
 * screen for the state value, which GuideBaseActivity reads to decide how Back behaves.
 */
package com.ralledor.cardvr.ui.activity.guide;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.widget.RoundProgressBar;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.CarDVTimestamp;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.MenuSettings;
import com.ralledor.cardvr.net.Callback;
import com.ralledor.cardvr.net.request.MenuSettingsRequest;
import com.ralledor.cardvr.net.request.RetryingRequest;
import com.ralledor.cardvr.net.request.TimestampRequest;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.util.AppUtils;

public class BindActivity extends GuideBaseActivity {
    /**
     * MSG_START_AUTH and MSG_AUTH share the value 0, and MSG_START_CONNECT and MSG_CONNECT share
     * 3. A message with arg1 0 starts the phase and later ones carry the progress, so
     * removeMessages on either name cancels both the start and any pending ticks.
     */
    private static final int MSG_START_AUTH = 0;
    private static final int MSG_AUTH = 0;
    private static final int MSG_AUTH_TIMEOUT = 1;
    private static final int MSG_AUTH_REFUSE = 2;
    private static final int MSG_START_CONNECT = 3;
    private static final int MSG_CONNECT = 3;
    private static final int MSG_CONNECT_FAIL = 4;
    private static final int MSG_CONNECT_SUCCESS = 5;
    /**
     * Length of the authorization countdown in seconds; it matches the auth progress pace of 100
     * ticks at 300 ms each.
     */
    private static final int AUTH_TIME = 30;

    private DeviceDbService dbManager;

    private View progressContainer;
    private RoundProgressBar progressBar;
    private View progressText;
    private TextView timer;
    private ImageView statusIcon;
    private TextView statusInfo;
    private View statusWarn;
    private View statusConnecting;
    private View authInfoContainer;
    private View connectTip;
    private View enterButton;

    private View buttonContainer;
    private View cancelButton;
    private TextView retryButton;

    /**
     * Filled in by checkWifi from the connected network and by fetchSettings from the camera, then
     * stored by dbManager.bindDevice.
     */
    private DBDevice device = new DBDevice();

    private int state = 0; // 0-正在认证, 1-认证超时, 2-认证被拒绝, 3-正在查询设备信息, 4-无法获取设备信息, 5-绑定完成
    /**
     * Set once MSG_CONNECT_SUCCESS arrives; the connect progress loop shows the success state only
     * if this is true when progress passes 100.
     */
    private boolean connected;
    /**
     * Kept from fetchTimestamp so fetchSettings can copy its date into device; stays null if that
     * request fails or returns null.
     */
    private CarDVTimestamp timestamp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midrv1_activity_guide_bind);
        setTitle(R.string.midr_v1_guide_bind_title);
        dbManager = DeviceDbService.getInstance(this);
        bindViews();
        // The first MSG_START_AUTH has arg1 0, so it enters the reset-and-start branch of
        // onHandleMessage.
        handler.sendEmptyMessageDelayed(MSG_START_AUTH, 300);
    }

    private void bindViews() {
        progressContainer = findViewById(R.id.progress_container);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        timer = (TextView) findViewById(R.id.timer);

        statusIcon = (ImageView) findViewById(R.id.status_icon);
        statusInfo = (TextView) findViewById(R.id.status_info);
        statusWarn = findViewById(R.id.status_warn);
        statusConnecting = findViewById(R.id.status_connecting);

        authInfoContainer = findViewById(R.id.auth_info_container);
        connectTip = findViewById(R.id.connect_tip);

        enterButton = findViewById(R.id.enter);

        buttonContainer = findViewById(R.id.btn_container);
        cancelButton = findViewById(R.id.cancel);
        retryButton = (TextView) findViewById(R.id.retry);
    }

    /**
     * Read by GuideBaseActivity.onBackPressed to ask for confirmation before leaving while
     * authorization runs.
     */
    public boolean isAuthState() {
        return state == 0;
    }

    /**
     * Read by GuideBaseActivity.onBackPressed to ask for confirmation before leaving while device
     * information is being fetched.
     */
    public boolean isConnectState() {
        return state == 3;
    }

    /**
     * Redraws the whole screen for one state by setting every view's visibility, so the result
     * does not depend on the previous state. progress is used only by states 0 and 3, where it
     * runs from 0 to 100.
     */
    private void setState(int state, int progress) {
        this.state = state;
        switch (state) {
            case 0:
                setTitle(R.string.midr_v1_guide_bind_title);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);

                statusIcon.setVisibility(View.GONE);
                statusInfo.setVisibility(View.GONE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);

                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);

                showAuthInfo();

                progressBar.setProgress(progress);
                // Converts progress to elapsed seconds with integer division: progress 50 gives 50
                // * 30 / 100 = 15, and progress 100 gives 30.
                timer.setText(progress * AUTH_TIME / 100 + "");
                break;
            case 1:
            case 2:
                setTitle(R.string.midr_v1_guide_bind_title);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                // States 1 and 2 share this layout; only a refusal shows the extra warning and the
                // deny text.
                statusWarn.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
                statusConnecting.setVisibility(View.GONE);

                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);

                hideAuthInfo();

                statusIcon.setImageResource(R.mipmap.midrv1_ic_wifi_connect_warn);
                statusInfo.setText(state == 2 ? R.string.midr_v1_guide_bind_auth_deny : R.string.midr_v1_guide_bind_auth_timeout);

                // The cancel and retry buttons are shared with state 4, so their listeners and the
                // retry label are set again on each entry.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                retryButton.setText(R.string.midr_v1_guide_bind_auth_retry);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty message has arg1 0, which restarts authorization from zero
                        // progress.
                        handler.sendEmptyMessage(MSG_START_AUTH);
                    }
                });
                break;
            case 3:
                setTitle(R.string.midr_v1_guide_bind_connect);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);

                statusIcon.setVisibility(View.GONE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.VISIBLE);

                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);

                hideAuthInfo();

                progressBar.setProgress(progress);
                statusInfo.setText(R.string.midr_v1_guide_bind_connecting);
                break;
            case 4:
                setTitle(R.string.midr_v1_guide_bind_connect);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);

                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);

                hideAuthInfo();

                statusIcon.setImageResource(R.mipmap.midrv1_ic_wifi_connect_fail);
                statusInfo.setText(R.string.midr_v1_guide_bind_connect_fail);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                retryButton.setText(R.string.midr_v1_guide_bind_connect_retry);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty message has arg1 0, which restarts the connect phase from zero
                        // and fetches the timestamp and settings again.
                        handler.sendEmptyMessage(MSG_START_CONNECT);
                    }
                });
                break;
            case 5:
                setTitle(R.string.midr_v1_guide_bind_connect_success);
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                statusIcon.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                statusWarn.setVisibility(View.GONE);
                statusConnecting.setVisibility(View.GONE);

                connectTip.setVisibility(View.GONE);
                enterButton.setVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.GONE);

                hideAuthInfo();

                statusIcon.setImageResource(R.mipmap.midrv1_ic_wifi_connect_success);
                statusInfo.setText(R.string.midr_v1_guide_bind_connect_success);

                enterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the main screen for the bound camera's MAC and closes all guide
                        // screens; because cancel is false, the camera Wi-Fi stays connected.
                        AppUtils.openMainActivity(BindActivity.this, device.getMac());
                        exitGuide(false);
                    }
                });
        }
    }

    /**
     * State 0 is redrawn on every 300 ms tick, so the visibility check keeps the fade-in from
     * restarting each time; it runs only when the container was hidden.
     */
    private void showAuthInfo() {
        if (authInfoContainer.getVisibility() != View.VISIBLE) {
            authInfoContainer.clearAnimation();
            authInfoContainer.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1f);
            alphaAnimation.setDuration(100);
            authInfoContainer.setAnimation(alphaAnimation);
            alphaAnimation.start();
        }
    }

    /**
     * Same guard in reverse: the fade is started only on the change from visible to gone.
     */
    private void hideAuthInfo() {
        if (authInfoContainer.getVisibility() == View.VISIBLE) {
            authInfoContainer.clearAnimation();
            authInfoContainer.setVisibility(View.GONE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.2f);
            alphaAnimation.setDuration(100);
            authInfoContainer.setAnimation(alphaAnimation);
            alphaAnimation.start();
        }
    }

    /**
     * Accepts only a Wi-Fi network whose SSID contains the camera network marker. On a match it
     * fills device's SSID, MAC (the BSSID), display name and model and returns true. Otherwise it
     * opens ConectErrorActivity and returns false, so each caller skips its request.
     */
    public boolean checkWifi() {
        if (NetworkUtils.isWifiConnected(this)) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            if (!TextUtils.isEmpty(ssid) && ssid.contains("midr-cardvr-v1")) {
                device.setSsid(ssid);
                device.setMac(bssid);
                // Builds the name from the last four hex digits of the BSSID. For
                // 12:34:56:78:9a:bc (length 17) it takes indexes 12 to 14, "9a", then from 15,
                // "bc", giving the platform name plus "-9abc".
                String name = getString(R.string.midr_v1_platform_name) + "-" + bssid.substring(bssid.length() - 5, bssid.length() - 3) + bssid.substring(bssid.length() - 2);
                device.setName(name);
                device.setModel("midrv1");
                return true;
            }
        }
        startActivity(createIntent(ConectErrorActivity.class));
        return false;
    }

    public void startAuth() {
        // The Wi-Fi check runs again before each request, so losing the camera network mid-flow
        // switches to the error screen.
        if (checkWifi()) {
            RetryingRequest retryingRequest = new RetryingRequest(this, new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean successed) {
                    // Removing MSG_AUTH stops the pending countdown tick before the next phase or
                    // the error state is shown.
                    handler.removeMessages(MSG_AUTH);
                    if (successed) {
                        handler.sendEmptyMessage(MSG_START_CONNECT);
                    } else {
                        handler.sendEmptyMessage(MSG_AUTH_REFUSE);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    handler.removeMessages(MSG_AUTH);
                    handler.sendEmptyMessage(MSG_AUTH_TIMEOUT);
                }
            });
            retryingRequest.scheduleRetry();
        }
    }

    /**
     * First request of the connect phase. The timestamp is optional, so both success and error
     * continue to fetchSettings.
     */
    public void fetchTimestamp() {
        if (checkWifi()) {
            TimestampRequest request = new TimestampRequest(this, new Callback<CarDVTimestamp>() {
                @Override
                public void onSuccess(CarDVTimestamp carDVTimestamp) {
                    if (carDVTimestamp != null) {
                        timestamp = carDVTimestamp;
                    }
                    fetchSettings();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    fetchSettings();
                }
            });
            request.start();
        }
    }

    /**
     * Copies only non-empty values from the camera's settings into device, so earlier values are
     * left as they were. A null result or an error cancels the connect ticks and shows state 4.
     * Success posts MSG_CONNECT_SUCCESS but leaves the ticks running so the progress animation can
     * finish.
     */
    public void fetchSettings() {
        if (checkWifi()) {
            MenuSettingsRequest request = new MenuSettingsRequest(this, new Callback<MenuSettings>() {
                @Override
                public void onSuccess(MenuSettings menuSettings) {
                    if (menuSettings != null) {
                        if (!TextUtils.isEmpty(menuSettings.getLCDPower())) {
                            device.setLCDPower(menuSettings.getLCDPower());
                        }
                        if (!TextUtils.isEmpty(menuSettings.getGSensor())) {
                            device.setGSensor(menuSettings.getGSensor());
                        }
                        if (!TextUtils.isEmpty(menuSettings.getFWversion())) {
                            device.setFWversion(menuSettings.getFWversion());
                        }
                        if (menuSettings.getFWversionDate() != null) {
                            device.setFWversionDate(menuSettings.getFWversionDate());
                        }
                        if (!TextUtils.isEmpty(menuSettings.getApkPwrOnWifi())) {
                            device.setApkPwrOnWifi(menuSettings.getApkPwrOnWifi());
                        }
                        if (!TextUtils.isEmpty(menuSettings.getApkLanguage())) {
                            device.setApkLanguage(menuSettings.getApkLanguage());
                        }
                        if (!TextUtils.isEmpty(menuSettings.getApkTFStatus())) {
                            device.setApkTFStatus(menuSettings.getApkTFStatus());
                        }
                        if (!TextUtils.isEmpty(menuSettings.getApkEventStorageAvailable())) {
                            device.setApkEventStorageAvailable(menuSettings.getApkEventStorageAvailable());
                        }
                        if (!TextUtils.isEmpty(menuSettings.getApkNormalStorageAvailable())) {
                            device.setApkNormalStorageAvailable(menuSettings.getApkNormalStorageAvailable());
                        }
                        // The device timestamp stays unset if fetchTimestamp got nothing.
                        if (timestamp != null) {
                            device.setTimestamp(timestamp.getDate());
                        }
                        handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                    } else {
                        handler.removeMessages(MSG_CONNECT);
                        handler.sendEmptyMessage(MSG_CONNECT_FAIL);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    handler.removeMessages(MSG_CONNECT);
                    handler.sendEmptyMessage(MSG_CONNECT_FAIL);
                }
            });
            request.start();
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case MSG_START_AUTH:
                // arg1 is 0 for the first message and the next progress value afterwards. A value
                // above 100 is dropped, so the ring stops at 100 and the screen waits for the
                // request callback.
                int progress = msg.arg1;
                if (progress <= 0) {
                    setState(0, 0);
                    startAuth();
                    // Progress then rises by one every 300 ms and reaches 100 after about 30
                    // seconds.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTH, 1, 0), 300);
                } else if (progress <= 100) {
                    setState(0, progress);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTH, ++progress, 0), 300);
                }
                break;
            case MSG_AUTH_TIMEOUT:
                setState(1, 0);
                break;
            case MSG_AUTH_REFUSE:
                setState(2, 0);
                break;
            case MSG_START_CONNECT:
                // Same scheme for connecting: progress 5 after 60 ms, then +5 every 50 ms. The
                // ring passes 100 (5, 10, …, 100, then 105) after about one second.
                progress = msg.arg1;
                if (progress <= 0) {
                    setState(3, 0);
                    fetchTimestamp();
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECT, 5, 0), 60);
                } else if (progress <= 100) {
                    setState(3, progress);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECT, progress += 5, 0), 50);
                } else {
                    // Past 100 the animation is done. Success is shown here only if
                    // MSG_CONNECT_SUCCESS came first; otherwise that handler shows it.
                    if (connected) {
                        setState(5, 0);
                    }
                }
                break;
            case MSG_CONNECT_FAIL:
                setState(4, 0);
                break;
            case MSG_CONNECT_SUCCESS:
                connected = true;
                // Saves the device for the guide's user as soon as the settings arrive, whether or
                // not the animation has ended.
                dbManager.bindDevice(getBindUserId(), device);
                // If connect ticks are still queued, the final tick shows state 5 once progress
                // passes 100.
                if (!handler.hasMessages(MSG_CONNECT)) {
                    setState(5, 0);
                }
                break;
        }
    }
}
