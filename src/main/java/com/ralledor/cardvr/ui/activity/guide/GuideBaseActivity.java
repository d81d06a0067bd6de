/*
 * Shared base for the guide screens. It carries the binding user's id from screen to screen
 * through the "userId" intent extra and the saved instance state. Each screen registers a local
 * broadcast receiver, so one exitGuide call finishes every guide screen still open. Back handling
 * also depends on which subclass is running.
 */
package com.ralledor.cardvr.ui.activity.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.ui.BaseActivity;

import java.util.regex.Pattern;

public class GuideBaseActivity extends BaseActivity {
    private static final String ACTION_EXIT = "com.ralledor.cardvr.exit.guide";

    private String userId;

    private LocalBroadcastManager broadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so every live guide screen finishes
     * when ACTION_EXIT is sent.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_EXIT.equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance takes the id from saved state, and a fresh one takes it from the
        // launching intent, which createIntent fills.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("userId");
        } else {
            userId = getIntent().getStringExtra("userId");
        }
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_EXIT);
        broadcastManager.registerReceiver(exitReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("userId", userId);
    }

    @Override
    public void onBackPressed() {
        // The first two steps use normal back navigation. The error screen and a finished or
        // failed bind cancel the whole guide, while a running auth or connect asks for
        // confirmation first.
        if (this instanceof StepOneActivity ||
                this instanceof StepTwoActivity) {
            super.onBackPressed();
            return;
        }
        if (this instanceof ConectErrorActivity) {
            exitGuide(true);
            return;
        }
        if (this instanceof BindActivity) {
            BindActivity activity = (BindActivity) this;
            if (activity.isAuthState() || activity.isConnectState()) {
                showExitDialog(activity.isAuthState() ? getString(R.string.midr_v1_guide_exit_auth) : getString(R.string.midr_v1_guide_exit_connect));
                return;
            } else {
                exitGuide(true);
                return;
            }

        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(exitReceiver);
    }

    public String getBindUserId() {
        return userId;
    }

    /**
     * Each next screen must be started through this so that getBindUserId keeps returning the user
     * id there.
     */
    public Intent createIntent(Class clz) {
        Intent intent = new Intent(this, clz);
        intent.putExtra("userId", userId);
        return intent;
    }

    public void exitGuide(boolean cancel) {
        // Cancelling also unbinds the process from the network and disconnects any Wi-Fi whose
        // name matches the camera pattern; finishing with false keeps the connection for the main
        // screen.
        if (cancel) {
            MstarDeviceManager.getInstance(this).removeAppBackGround();
            NetworkUtils.unbindProcessFromNetwork(this);
            NetworkUtils.disconnectWifi(this, false, Pattern.compile(".*midr-cardvr-v1.*"));
        }
        broadcastManager.sendBroadcast(new Intent(ACTION_EXIT));
    }

    public void showExitDialog(String message) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(message);
        dialog.setLeftButton(getString(R.string.cancel), null);
        // Only the confirm button acts, cancelling the whole guide.
        dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitGuide(true);
            }
        });
        dialog.show();
    }
}
