/*
 * Returns the one app-private SharedPreferences file that ProxyServer hands to SourceStream to
 * remember each URL's length.
 */
package com.mibetro.midrive.download.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 下载源信息的存储
 */
public class SourceLengthStore {

    /**
     * The store in which SourceStream keeps the total length of each URL, keyed by the URL, so a
     * resumed request still knows the size.
     */
    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("midrive_download_sources", Context.MODE_PRIVATE);
    }
}
