/*
 * Guides the phone onto the device's Wi-Fi. With the "auto_connect" extra it turns Wi-Fi on if
 * needed and joins getSsid(), accepting the link only when the BSSID matches getMac(). Any failure
 * shows an error view with the current network and a button to the system Wi-Fi settings. After a
 * return from settings, onResume schedules handler message 1 to check the BSSID again and go back
 * to main on a match. Back always leaves through backToApp.
 */
package com.ralledor.cardvr.ui.activity;

import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.BiCallback;
import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.service.AppWifiManager;
import com.mibetro.midrive.base.service.WifiConnector;
import com.mibetro.midrive.base.service.WifiStateChecker;
import com.mibetro.midrive.base.ui.view.ProgressDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;

public class WifiConnectActivity extends BaseDeviceActivity {
    private boolean autoConnect;
    /**
     * Set when the user opens the system Wi-Fi settings and never reset here, so every later
     * onResume schedules the check again.
     */
    private boolean waitingForWifiSettings;

    private ImageView stateIcon;
    private TextView stateInfo;
    private TextView currentWifi;
    private View gotoConnectButton;
    private boolean isConnecting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midrv1_activity_wifi_connect);
        setTitle(getDeviceName());

        autoConnect = getIntent().getBooleanExtra("auto_connect", false);
        initStateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Gives the connection 3 s to settle after returning from settings. Removing a pending
        // message 1 first keeps only one check queued across repeated resumes.
        if (waitingForWifiSettings) {
            showLoading();
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3 * 1000);
        }
    }

    private void initStateViews() {
        stateIcon = (ImageView) findViewById(R.id.state_icon);
        stateInfo = (TextView) findViewById(R.id.state_info);
        currentWifi = (TextView) findViewById(R.id.current_wifi);
        gotoConnectButton = findViewById(R.id.goto_connect);

        gotoConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitingForWifiSettings = true;
                // Paired with listenAppBackGround in onHandleMessage, which runs only when the
                // later BSSID check succeeds.
                MstarDeviceManager.getInstance(WifiConnectActivity.this).removeAppBackGround();
                NetworkUtils.openWifiSettings(WifiConnectActivity.this);
            }
        });

        if (autoConnect) {
            startConnecting();
        } else {
            showConnectError();
        }
    }

    private void startConnecting() {
        isConnecting = true;
        stateIcon.setImageResource(R.mipmap.midrv1_ic_wifi_connect_refresh);
        stateInfo.setText(R.string.midr_v1_connecting);
        // Spins the icon about its centre once per second, repeating without end (-1) until
        // showConnectError clears the animation.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(-1);
        stateIcon.setAnimation(animation);
        animation.start();

        // When Wi-Fi is off, WifiStateChecker reports whether it came on: true goes on to connect,
        // false shows the error.
        if (!AppWifiManager.getInstance(this).isWifiEnabled()) {
            enableWifi();
        } else {
            connectToDevice();
        }
    }

    public void enableWifi() {
        new WifiStateChecker(AppWifiManager.getInstance(this), new Callback<Boolean>() {
            @Override
            public void accept(Boolean enabled) {
                if (enabled) {
                    connectToDevice();
                } else {
                    showConnectError();
                }
            }
        }).check();
    }

    public void connectToDevice() {
        new WifiConnector(AppWifiManager.getInstance(this), new BiCallback<Boolean, Integer>() {
            @Override
            public void accept(Boolean connected, Integer networkId) {
                if (connected) {
                    // Joining the SSID alone is not enough. The connection also has to match the
                    // BSSID returned by getMac().
                    if (NetworkUtils.isConnectedToBssid(WifiConnectActivity.this, getMac())) {
                        sendBackToMain();
                    } else {
                        showConnectError();
                    }
                } else {
                    showConnectError();
                }
            }
        }).connect(getSsid(), null);
    }

    /**
     * Stops the spinner and describes the phone's Wi-Fi in one of three ways: connected to a named
     * network, enabled but not connected, or switched off. In every case it shows the button to
     * the settings.
     */
    public void showConnectError() {
        isConnecting = false;
        stateIcon.clearAnimation();
        stateIcon.setImageResource(R.mipmap.midrv1_ic_wifi_connect_question);
        stateInfo.setText(R.string.midr_v1_guide_connect_error_info);
        currentWifi.setVisibility(View.VISIBLE);
        if (NetworkUtils.isWifiConnected(this)) {
            WifiManager manager = (WifiManager)getSystemService(WIFI_SERVICE);
            String wifiSsid = manager.getConnectionInfo().getSSID();
            if (!TextUtils.isEmpty(wifiSsid)) {
                // Quotes around the SSID are removed, so "\"Cam_01\"" becomes Cam_01; an empty
                // SSID becomes "".
                if (wifiSsid.length() >= 2 && wifiSsid.startsWith("\"") && wifiSsid.endsWith("\"")) {
                    wifiSsid = wifiSsid.replaceFirst("\"", "");
                    wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);
                }
            } else {
                wifiSsid = "";
            }
            SpannableString spannableString = new SpannableString(getString(R.string.midr_v1_connect_current_wifi, wifiSsid));
            Drawable drawable = getResources().getDrawable(R.mipmap.midrv1_ic_wifi_grey);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The grey Wi-Fi icon replaces the first two characters of the formatted text, so that
            // text needs at least two characters.
            spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            currentWifi.setText(spannableString);
        } else if (NetworkUtils.isWifiEnabled(this)) {
            currentWifi.setText(R.string.midr_v1_connect_nothing);
        } else {
            currentWifi.setText(R.string.midr_v1_connect_no_wifi);
        }

        gotoConnectButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        backToApp();
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // Message 1 is the delayed check queued by onResume. A BSSID match re-enables background
        // listening and returns to main; otherwise the error view is shown again.
        if (msg.what == 1) {
            hideLoading();
            if (NetworkUtils.isConnectedToBssid(this, getMac())) {
                MstarDeviceManager.getInstance(this).listenAppBackGround();
                sendBackToMain();
            } else {
                showConnectError();
            }
        }
    }

    ProgressDialog loadingDialog;

    @Override
    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
