/*
 * A cache strategy that leaves the directory as it is, so downloaded files are never removed.
 */
package com.mibetro.midrive.download.cache;

import java.io.File;

/**
 * 不限制下载目录的空间
 */
public class DefaultStrategy implements CacheStrategy {
    @Override
    public void trim(File dir) {
    }
}
