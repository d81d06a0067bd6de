/*
 * Downloads one URL into its target file, resuming from the bytes already written. It opens the
 * source at the writer's length, appends 8 KB chunks and reports progress. finishFile then checks
 * the length, marks the file complete, optionally checks its MD5 and asks the media scanner to
 * index it. Every ending path, whether cancel, error or success, first sends a synchronous local
 * end broadcast carrying the URL, then posts the listener callback to the given executor.
 * Cancellation is a volatile flag or a thread interrupt, tested before each chunk is written and
 * again in finishFile.
 */
package com.mibetro.midrive.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.download.cache.SegmentWriter;
import com.mibetro.midrive.download.util.SourceLengthStore;

import java.util.concurrent.Executor;

/**
 * 下载任务
 */
public class DownloadTask implements Runnable {
    private static final String TAG = DownloadTask.class.getSimpleName();
    /**
     * 下载地址
     */
    private String url;
    /**
     * 下载完成后用于校验文件的值，为空时不校验
     */
    private String expectedMd5;
    /**
     * 锁
     */
    private final Object lock = new Object();
    /**
     * 上下文
     */
    private Context context;
    /**
     * 下载目标（下载的文件路径和文件名的生产逻辑）
     */
    private DownloadTarget target;
    /**
     * 下载状态监听器
     */
    private DownloadListener listener;
    /**
     * 标注此次下载任务已经被取消
     */
    private volatile boolean cancelled;
    /**
     * 标注此次下载任务是否失败
     */
    private boolean failed;

    private final Executor executor;

    public DownloadTask(Context context, Executor executor, String url, String expectedMd5, DownloadTarget target,
                        DownloadListener listener) {
        this.url = url;
        this.expectedMd5 = expectedMd5;
        this.target = target;
        this.listener = listener;
        this.context = context.getApplicationContext();
        this.failed = false;
        this.executor = executor;
    }

    /**
     * Used when a second download of the same URL joins this task; posted callbacks read the field
     * when they run, so even ones already queued reach the new listener.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 取消下载任务
     */
    public boolean cancel() {
        // Clearing listener means queued callbacks, which re-read it when they run, deliver
        // nothing, onCancel included; the return value is always true.
        this.cancelled = true;
        target = null;
        listener = null;
        return cancelled;
    }

    @Override
    public void run() {
        // Cancelled before the executor reached it: broadcast the end so the manager drops the
        // entry, without opening the source.
        if (isCancelled()) {
            notifyFinished();
            return;
        }
        try {
            SourceStream source = new SourceStream(url, SourceLengthStore.get(context));
            SegmentWriter writer = new SegmentWriter(target.resolveFile(url), target.dir, target.strategy);
            // A file the writer reports as completed is deleted before its length is read, so it
            // is downloaded again rather than resumed.
            if (writer.isCompleted()) {
                writer.delete();
            }
            int readed = 0;
            int total = -1;
            try {
                // Resume point: with 1000 bytes on disk the source is opened at 1000, and for a
                // 5000-byte source progress counts up from 1000 toward 5000.
                readed = writer.length();
                source.open(readed);

                total = source.length();

                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // 用来保证连同操作系列的方法在同一线程内，同时成功或同时失败
                    // 操作的过程中都需要查询是否下载此任务已经被取消。
                    synchronized (lock) {
                        if (isCancelled()) {
                            notifyFinished();
                            return;
                        }
                        writer.append(buffer, read);
                    }
                    readed += read;
                    notifyProgress(readed, total);
                }

                // False when cancelled, short of the total, or failing the MD5 check; all three
                // are reported as errors.
                if (finishFile(writer, source)) {
                    notifyDownloaded(writer);
                } else {
                    notifyError(new DownloadException("con`t complete file"));
                }

            } catch (Throwable t) {
                notifyError(t);
            } finally {
                closeSource(source);
                // Runs on every exit, including the return after a cancel: if no error was
                // reported and the count differs from total, one last progress update is posted,
                // e.g. 4000 of 5000 after an interrupt.
                if (!failed && readed != total) {
                    notifyProgress(readed, total);
                }
            }

        } catch (DownloadException e) {
            // Failures creating the source or writer, before the inner try, are reported the same
            // way.
            notifyError(e);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * Arguments arrive as (readed, total) and reach the listener as (total, readed); the null
     * check repeats on the callback thread because the listener may be cleared or swapped before
     * the post runs.
     */
    protected void notifyProgress(final long readed, final long total) {
        if (listener != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(total, readed);
                    }
                }
            });
        }
    }

    /**
     * @return 下载任务取消状态查询
     */
    private boolean isCancelled() {
        return Thread.currentThread().isInterrupted() || cancelled;
    }

    /**
     * 释放Source流
     *
     * @param source 流源头
     */
    private void closeSource(SourceStream source) {
        if (source != null) {
            try {
                source.close();
            } catch (DownloadException e) {
                DownloadException exception = new DownloadException("Error closing source " + source, e);
                notifyError(exception);
            }
        }
    }

    /**
     * 下载任务取消，告知需要知情的人
     */
    private void notifyFinished() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(DownloadDirs.ACTION_DOWNLOAD_END);
        intent.putExtra("url", url);
        // Sent synchronously, so the manager's receiver has removed the task before the callback
        // is posted, and a download() call made from onCancel starts a new task.
        bm.sendBroadcastSync(intent);
        if (listener != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }
    }

    /**
     * 因发生无法继续下载的错误，需要让需要知情的人了解。
     *
     * @param error 错误
     */
    protected final void notifyError(Throwable error) {
        // Set first, so the finally block in run skips its closing progress update.
        this.failed = true;
        if (error instanceof InterruptedDownloadException) {
            LogUtil.debug(TAG, "Download is interrupted");
        } else {
            LogUtil.error(TAG, "Download error", error);
        }

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(DownloadDirs.ACTION_DOWNLOAD_END);
        intent.putExtra("url", url);
        bm.sendBroadcastSync(intent);
        if (listener != null) {
            // Free space is measured on this thread before posting, choosing onNoSpace over
            // onError when the volume has under 8 KB left.
            final boolean noSpace = hasEnoughSpace() ? false : true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (noSpace) {
                            listener.onNoSpace();
                        } else {
                            listener.onError();
                        }
                    }
                }
            });
        }
    }

    protected boolean hasEnoughSpace() {
        try {
            // Free bytes are available blocks times block size; e.g. one free 4096-byte block
            // gives 4096, under 8192, so false. Any exception here, including one from a target
            // cleared by cancel, leaves the answer true.
            StatFs stat = new StatFs(target.dir.getPath());
            long blockSize = 0;
            long availableBlocks = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // SDK 版本兼容
                blockSize = stat.getBlockSizeLong();
                long totalBlocks = stat.getBlockCountLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                availableBlocks = stat.getAvailableBlocks();
            }
            //可用空间小于8K时视为空间不足
            long sMinimalApkBytes = 1024 * 8;
            if (availableBlocks * blockSize < sMinimalApkBytes) {

                LogUtil.debug(TAG, "Download error storage unavailable!!");
                return false;
            }
        } catch (Exception ex) {
            //无法获取存储信息时按空间充足处理
        }
        return true;
    }

    /**
     * 因下载完成；需要让需要知情的人了解。
     */
    private void notifyDownloaded(final SegmentWriter writer) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(DownloadDirs.ACTION_DOWNLOAD_END);
        intent.putExtra("url", url);
        bm.sendBroadcastSync(intent);
        if (listener != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(writer.getFile());
                    }
                }
            });
        }
    }

    private boolean finishFile(SegmentWriter writer, SourceStream source) throws DownloadException {
        synchronized (lock) {
            if (isCancelled()) {
                return false;
            }
            // Returns false and keeps the file when the written length differs from the source
            // length, e.g. 4990 of 5000 bytes, so the next run resumes from 4990.
            long readed = writer.length();
            long total = source.length();
            if (readed != total) {
                return false;
            }

            writer.complete();
            boolean verified = true;
            if (!TextUtils.isEmpty(this.expectedMd5)) {
                // onVerifying is posted before hashing, since the hash is computed on this thread
                // and may take a while.
                if (listener != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onVerifying();
                            }
                        }
                    });
                }
                String md5 = DownloadDirs.getFileHash(writer.file);
                // An empty expectedMd5 skips verification. Otherwise the hash must match it, ignoring
                // case.
                verified = expectedMd5.equalsIgnoreCase(md5);
            }
            if (!verified) {
                // A mismatching file is deleted, so the next attempt starts from zero instead of
                // resuming bad data.
                writer.delete();
                return false;
            }

            // Unlike the local end broadcasts, this is a system-wide broadcast asking the media
            // scanner to index the finished file.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(writer.getFile()));
            context.sendBroadcast(intent);

            return true;
        }
    }
}
