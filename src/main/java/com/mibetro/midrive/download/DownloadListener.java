package com.mibetro.midrive.download;

import java.io.File;

/**
 * 下载状态监听器
 */
public interface DownloadListener {
    /**
     * 下载完成后，文件校验会进入的状态
     */
    void onVerifying();

    /**
     * 下载过程中进度的更新 在Handler下运行
     *
     * @param total 总共的字节数
     * @param readed 当前下载的字节数
     */
    void onProgress(long total, long readed);

    /**
     * 下载已经存在
     */
    void onExists();

    /**
     * 下载进入成功完成状态 在Handler下运行
     *
     * @param cache 本次下载文件对象
     */
    void onSuccess(File cache);

    /**
     * 下载取消 在Handler下运行
     */
    void onCancel();

    /**
     * 存储空间不足 在Handler下运行
     */
    void onNoSpace();

    /**
     * 下载出错 在Handler下运行
     */
    void onError();
}
