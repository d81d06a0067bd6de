/*
 * Holds the directory, file-name generator and cache strategy for downloads; resolveFile maps a
 * URL to a file by naming it with the generator inside that directory.
 */
package com.mibetro.midrive.download;

import com.mibetro.midrive.download.cache.CacheStrategy;
import com.mibetro.midrive.download.cache.FileNameGenerator;

import java.io.File;

/**
 * 下载操作需要的参数
 */
class DownloadTarget {
    /**
     * 下载文件的目录
     */
    final File dir;
    /**
     * 文件名构造器
     */
    final FileNameGenerator namer;
    /**
     * 下载文件的空间管理策略
     */
    final CacheStrategy strategy;

    DownloadTarget(File dir, FileNameGenerator namer, CacheStrategy strategy) {
        this.dir = dir;
        this.namer = namer;
        this.strategy = strategy;
    }

    File resolveFile(String url) {
        String name = namer.generate(url);
        return new File(dir, name);
    }
}
