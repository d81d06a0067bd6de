package com.mibetro.midrive.download.cache;

/**
 * 下载文件名构造器
 */
public interface FileNameGenerator {
    /**
     * @param url 下载地址
     * @return 下载目录内的文件名，相同的地址应得到相同的文件名
     */
    String generate(String url);
}
