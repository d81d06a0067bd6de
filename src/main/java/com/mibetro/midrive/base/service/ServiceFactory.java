/*
 * Static access points that delegate to the singletons' getInstance methods, so every caller in
 * the process shares the same instances. getHttpRequester, getInstance and getApiService all
 * return the one VolleyHttpRequester, which keeps only the application context of whatever Context
 * is passed first.
 */
package com.mibetro.midrive.base.service;

import android.content.Context;

/**
 * Entry point to the shared services. Each one is created on first use with the application
 * context and lives as long as the process.
 */
public class ServiceFactory {

    public static HttpRequester getHttpRequester(Context context) {
        return VolleyHttpRequester.getInstance(context);
    }

    /**
     * The same requester as getHttpRequester, typed for updateHosts and setListener.
     */
    public static VolleyHttpRequester getInstance(Context context) {
        return VolleyHttpRequester.getInstance(context);
    }

    public static ImageDisplayer getImageDisplayer(Context context) {
        return ImageLoaderManager.getInstance(context);
    }

    /**
     * The requester's queue, for cancel(tag).
     */
    public static VolleyHttpRequester getApiService(Context context) {
        return VolleyHttpRequester.getInstance(context);
    }

    /**
     * The Volley image download queue, for cancel(tag).
     */
    public static VolleyImageManager getDownloadService(Context context) {
        return VolleyImageManager.getInstance(context);
    }
}
