/*
 * Shown when the phone is not on the camera's Wi-Fi: it reports the current network and sends the
 * user to the system Wi-Fi settings. On return it waits three seconds and checks again. If the
 * phone is now on the camera network, a camera whose MAC is already saved for this user opens the
 * main screen and ends the guide, and any other camera goes to BindActivity; otherwise the status
 * text is refreshed.
 */
package com.ralledor.cardvr.ui.activity.guide;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.ProgressDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.util.AppUtils;

import java.util.List;

public class ConectErrorActivity extends GuideBaseActivity {
    private static final int MSG_CHECK_WIFI = 1;

    private DeviceDbService dbManager;
    private TextView currentWifiText;
    /**
     * Set when the user leaves for Wi-Fi settings so that only the next onResume triggers the
     * delayed check.
     */
    private boolean waitingForWifi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.midrv1_activity_guide_connect_error);
        setTitle(R.string.midr_v1_guide_connect_error_title);
        dbManager = DeviceDbService.getInstance(this);
        currentWifiText = (TextView) findViewById(R.id.current_wifi);
        findViewById(R.id.goto_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitingForWifi = true;
                NetworkUtils.openWifiSettings(ConectErrorActivity.this);
            }
        });
        initViews();
    }

    public void initViews() {
        if (NetworkUtils.isWifiConnected(this)) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            if (!TextUtils.isEmpty(ssid)) {
                // Strips the quotes the platform can put around an SSID, so a quoted home becomes
                // home. The length check keeps a lone quote character from being cut twice.
                if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.replaceFirst("\"", "");
                    ssid = ssid.substring(0, ssid.length() - 1);
                }
            } else {
                ssid = "";
            }
            currentWifiText.setText(getString(R.string.midr_v1_guide_connect_current_wifi, ssid));
        } else if (NetworkUtils.isWifiEnabled(this)) {
            currentWifiText.setText(R.string.midr_v1_connect_nothing);
        } else {
            currentWifiText.setText(R.string.midr_v1_connect_no_wifi);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForWifi) {
            showLoading();
            // Dropping any queued check first keeps repeated returns from stacking checks; the 3
            // second delay gives the connection time to settle.
            handler.removeMessages(MSG_CHECK_WIFI);
            handler.sendEmptyMessageDelayed(MSG_CHECK_WIFI, 3000);
            waitingForWifi = false;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == MSG_CHECK_WIFI) {
            hideLoading();
            if (NetworkUtils.isWifiConnected(this)) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                String bssid = wifiInfo.getBSSID();
                if (!TextUtils.isEmpty(ssid) && ssid.contains("midr-cardvr-v1")) {
                    List<DBDevice> devices = dbManager.loadUserDevices(getBindUserId());
                    if (devices != null && devices.size() > 0) {
                        boolean bound = false;
                        for (DBDevice device : devices) {
                            // The current BSSID is matched against each saved device's MAC, since
                            // BindActivity stores the BSSID as the MAC.
                            if (device.getMac().equals(bssid)) {
                                bound = true;
                                break;
                            }
                        }
                        if (bound) {
                            AppUtils.openMainActivity(this, bssid);
                            exitGuide(false);
                        } else {
                            startActivity(createIntent(BindActivity.class));
                        }
                    } else {
                        startActivity(createIntent(BindActivity.class));
                    }
                    // Returns before initViews, because this screen is being left for another one.
                    return;
                }
            }
            initViews();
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
