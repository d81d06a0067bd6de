/*
 * Guide step that sends the user to the system Wi-Fi settings and, on return, checks whether the
 * phone joined the recorder's network. The connect button sets connectRequested. onResume then
 * shows a non-cancelable dialog and posts message 1 three seconds later. onHandleMessage hides the
 * dialog and routes by SSID and BSSID. A BSSID equal to a stored device MAC of the bound user
 * opens the main screen and leaves the guide. A matching SSID without such a device opens
 * BindActivity, and anything else opens ConectErrorActivity.
 */
package com.ralledor.cardvr.ui.activity.guide;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.mibetro.midrive.base.ui.view.ProgressDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.ui.activity.WebViewActivity;
import com.ralledor.cardvr.util.AppUtils;

import java.util.Iterator;
import java.util.List;

public class StepTwoActivity extends GuideBaseActivity {

    /**
     * Device store, read only when the delayed check loads the bound user's devices.
     */
    private DeviceDbService deviceDatabase;
    /**
     * Set by the connect button and read in onResume, so ordinary resumes start no check.
     */
    private boolean connectRequested;
    ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.midrv1_activity_guide_step_two);
        setTitle(R.string.midr_v1_guide_step_two_title);

        deviceDatabase = DeviceDbService.getInstance(this);

        findViewById(R.id.goto_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectRequested = true;
                NetworkUtils.openWifiSettings(StepTwoActivity.this);
            }
        });

        findViewById(R.id.wifi_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StepTwoActivity.this, WebViewActivity.class);
                intent.putExtra("url", MstarDeviceManager.H5_WIFI_HELPER);
                // The title extra carries a string resource id, an int, not the text itself.
                intent.putExtra("title", R.string.midr_v1_webview_open_wifi);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the Wi-Fi settings: check the connection after a short delay
        if (connectRequested) {
            showLoading();
            // Removing a pending message first leaves one delayed check even when resumes come in
            // quick succession.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3 * 1000);
            // One check per visit to the Wi-Fi settings.
            connectRequested = false;
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == 1) {
            hideLoading();
            if (NetworkUtils.isWifiConnected(this)) {
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                String bssid = wifiInfo.getBSSID();
                // A network counts only if its SSID contains the recorder name. getSSID may return
                // the name wrapped in quotes, so contains is used rather than equals.
                if (!TextUtils.isEmpty(ssid) && ssid.contains("midr-cardvr-v1")) {
                    List<DBDevice> dbDevices = deviceDatabase.loadUserDevices(getBindUserId());
                    // A null or empty device list means nothing is bound yet, so it goes to
                    // binding just like an unmatched MAC.
                    if (dbDevices != null && dbDevices.size() >0) {
                        boolean bound = false;
                        for (DBDevice dbDevice : dbDevices) {
                            // The comparison ignores case, so a stored "AA:BB:CC:DD:EE:FF" matches
                            // a BSSID reported as "aa:bb:cc:dd:ee:ff".
                            if (dbDevice.getMac().equalsIgnoreCase(bssid)) {
                                bound = true;
                                break;
                            }
                        }
                        if (bound) {
                            AppUtils.openMainActivity(StepTwoActivity.this, bssid);
                            exitGuide(false);
                        } else {
                            startActivity(createIntent(BindActivity.class));
                        }
                    } else {
                        startActivity(createIntent(BindActivity.class));
                    }
                } else {
                    startActivity(createIntent(ConectErrorActivity.class));
                }
            } else {
                startActivity(createIntent(ConectErrorActivity.class));
            }
        }
    }

    @Override
    public void showLoading() {
        // Any earlier dialog is dismissed before a new one is made, so repeated checks never leave
        // an orphaned dialog on screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so the user waits out the three-second check instead of
        // dismissing it.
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
