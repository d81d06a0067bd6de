/*
 * Base screen that closes itself when a process-local logout broadcast arrives. Each instance
 * registers its receiver with the local broadcast manager in onCreate and unregisters it in
 * onDestroy. As a result, every live screen extending this class finishes when the logout action
 * is sent.
 */
package com.mibetro.mijia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.mibetro.midrive.base.ui.BaseProjectActivity;

public class BaseActivity extends BaseProjectActivity {

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again inside the receiver, so any other action that reaches it
            // is ignored.
            if ("com.mibetro.midrive.app.logout".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mibetro.midrive.app.logout");
        localBroadcastManager.registerReceiver(logoutReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate; without it the manager would keep holding
        // the receiver, and through it the finished activity.
        localBroadcastManager.unregisterReceiver(logoutReceiver);
    }
}
