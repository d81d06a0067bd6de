/*
 * Stores itself as the process-wide static context as the first step of onCreate, then starts file
 * logging and analytics. Static helpers such as NetworkUtils.isNetworkAvailable read that context,
 * so they must not run before onCreate. getChannel reads the manifest on every call and keeps
 * nothing.
 */
package com.mibetro.midrive.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mibetro.midrive.base.util.AnalyticsUtil;
import com.mibetro.midrive.base.util.LogUtil;

/**
 * Application base: keeps the application context for static helpers, starts file logging and
 * analytics, and reads the distribution channel from the manifest.
 */
public class BaseApplication extends Application {

    private static Context appContext;

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        LogUtil.initLogger(this);
        AnalyticsUtil.enableAnalytics();
    }

    /**
     * Channel name such as "mj_cn" or "mj_intl", from the application meta-data MIDRIVE_CHANNEL.
     * Null when the manifest has none.
     */
    public String getChannel() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data at all leaves metaData null, so it is checked before
            // the lookup instead of throwing.
            return info.metaData != null ? info.metaData.getString("MIDRIVE_CHANNEL") : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
