/*
 * Adds no behaviour of its own; it only lets a caller choose both timeouts when creating the
 * Universal Image Loader base downloader.
 */
package com.mibetro.midrive.base.service.downloader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * Image downloader for Universal Image Loader with the given connect and read timeouts, in
 * milliseconds.
 */
public class HttpImageDownloader extends BaseImageDownloader {

    public HttpImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }
}
