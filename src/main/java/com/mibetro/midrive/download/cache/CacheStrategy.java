package com.mibetro.midrive.download.cache;

import java.io.File;

/**
 * 下载文件的空间管理策略
 */
public interface CacheStrategy {
    /**
     * Called by SegmentWriter each time a file in dir completes.
     *
     * @param dir 下载文件的目录
     */
    void trim(File dir);
}
