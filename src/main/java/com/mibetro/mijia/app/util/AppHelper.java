/*
 * Static helpers with no state of their own. The three channel getters read the same application
 * meta-data through getMetaData. A missing bundle or key becomes a fixed default, so callers never
 * get null. logout clears the stored session and, on request, the database. isOlderVersion only
 * reorders its arguments for NetworkUtils.
 */
package com.mibetro.mijia.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.base.util.PrefsUtil;
import com.mibetro.mijia.app.service.DatabaseService;

/**
 * App-wide helpers: the build's channel values from the manifest, the session logout and the
 * version check against the config's minimum version.
 */
public class AppHelper {

    /**
     * Channel name such as "mj_cn" or "mj_intl", from the application meta-data MIDRIVE_CHANNEL
     * (the same key BaseApplication.getChannel reads). Empty when the manifest has none, which
     * keeps ChannelConfig's default.
     */
    public static String getChannel(Context context) {
        Bundle metaData = getMetaData(context);
        String channel = metaData != null ? metaData.getString("MIDRIVE_CHANNEL") : null;
        return channel != null ? channel : "";
    }

    /**
     * App channel number n of the channel id 4001 * 1000 + n, from the integer meta-data
     * MIDRIVE_CHANNEL_NUMBER. -1 when the manifest has none, which keeps ChannelConfig's default.
     */
    public static int getChannelNumber(Context context) {
        Bundle metaData = getMetaData(context);
        // -1 comes back both when the bundle is null and when the key is absent, so the two cases
        // can't be told apart. Bundle.getInt also returns the default for a value stored as a
        // string rather than an integer.
        return metaData != null ? metaData.getInt("MIDRIVE_CHANNEL_NUMBER", -1) : -1;
    }

    /**
     * Device channel number n of the firmware channel id 6001 * 1000 + n, from the integer
     * meta-data MIDRIVE_DEVICE_CHANNEL_NUMBER. -1 when the manifest has none.
     */
    public static int getDeviceChannelNumber(Context context) {
        Bundle metaData = getMetaData(context);
        return metaData != null ? metaData.getInt("MIDRIVE_DEVICE_CHANNEL_NUMBER", -1) : -1;
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ends the session: the saved profile is dropped, so UserSession.loadProfile returns null, and
     * with clearData the account tables are emptied too. No screen is opened or closed here; the
     * caller decides where the user goes. The callback, when given, gets true once done.
     */
    public static void logout(Context context, boolean clearData, Callback<Boolean> callback) {
        // Written as an empty string rather than removed, so the key stays present with no profile
        // in it.
        PrefsUtil.putValue(context, "user_profile", "");
        if (clearData) {
            // If reset throws, the profile is already cleared but the callback below is not
            // called.
            DatabaseService.getInstance(context).reset();
        }
        if (callback != null) {
            callback.accept(true);
        }
    }

    /**
     * True when version is older than minVersion, comparing the dotted parts as numbers: ("1.2.0",
     * "1.1.9") and ("1.10", "1.9") give true, ("1.0", "1.0.0") gives false.
     */
    public static boolean isOlderVersion(String minVersion, String version) {
        // NetworkUtils receives the tested version first and the minimum second, the reverse of
        // this method's parameter order.
        return NetworkUtils.isVersionOlder(version, minVersion);
    }
}
