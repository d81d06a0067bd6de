/*
 * Runs and tracks file downloads keyed by URL. The Builder assembles a DownloadTarget (directory,
 * file-name generator, cache strategy), and download() either reports an existing file through
 * onExists or joins or starts a DownloadTask. Tasks live in a static map shared by every manager
 * and run one at a time on a static single-thread executor. A local broadcast receiver, registered
 * once per process, drops a task's entry when that task broadcasts its end, and listener callbacks
 * are posted to the main looper.
 */
package com.mibetro.midrive.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mibetro.midrive.download.cache.DefaultNameGenerator;
import com.mibetro.midrive.download.cache.DefaultStrategy;
import com.mibetro.midrive.download.cache.CacheStrategy;
import com.mibetro.midrive.download.cache.FileNameGenerator;
import com.mibetro.midrive.download.cache.SizedStrategy;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 针对单个文件下载进行管理
 */
public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();

    private Context context;
    /**
     * 下载任务缓存
     */
    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Makes the lookup-then-insert in getOrStartTask and the lookup in cancel atomic for this
     * manager, so two calls for one URL cannot both start a task.
     */
    private final Object lock = new Object();

    /**
     * 下载线程
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 下载目标（下载的文件路径和文件名的生产逻辑）
     */
    private final DownloadTarget config;

    /**
     * Posts each Runnable to a Handler on the main looper, so listener callbacks run on the main
     * thread whichever thread called download.
     */
    private final Executor mainExecutor;

    /**
     * Static, so the shared receiver is registered only once, with the application context of the
     * first manager built.
     */
    private static boolean receiverRegistered = false;

    private static final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each task broadcasts this action with its URL when it ends by success, error or
            // cancel; dropping the entry lets the next download of that URL start a fresh task.
            if (DownloadDirs.ACTION_DOWNLOAD_END.equals(action)) {
                String urlKey = intent.getStringExtra("url");
                removeTask(urlKey);
            }
        }
    };

    public DownloadManager(Context context, DownloadTarget config) {
        // The application context is kept, so the manager and its tasks do not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.config = ConfigValidator.checkNotNull(config);
        registerReceiver(this.context);
        final Handler handler = new Handler(Looper.getMainLooper());
        mainExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };

    }

    public void registerReceiver(Context context) {
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, new IntentFilter(
                    DownloadDirs.ACTION_DOWNLOAD_END));
            receiverRegistered = true;
        }
    }

    /**
     * 开始下载
     *
     * @param url      请求地址
     * @param expectedMd5 下载完成后用于校验文件的值 注意：为空时下载完成后不进行校验
     * @param listener 下载完成之后的回调接口
     * @param force    true:强制下载，false：发现缓存目录已存在相同URL缓存时不开始新的下载
     */
    public void download(final String url, final String expectedMd5, final DownloadListener listener,
                         boolean force) {
        // The only check is that the file named for this URL exists in the target directory.
        if (!force && isDownloaded(url)) {// 发现缓存目录存在相同URL对应的缓存
            // Posted rather than called directly, so onExists arrives on the main thread like the
            // task's callbacks.
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onExists();
                }
            });
        } else {// 新的下载
            getOrStartTask(url, expectedMd5, listener);
        }
    }

    public boolean cancel(String url) {
        synchronized (lock) {
            DownloadTask task = tasks.get(url);
            // With no live task the result is false; otherwise DownloadTask.cancel always returns
            // true. The entry stays in the map until the task notices the flag and broadcasts its
            // end.
            return task != null ? task.cancel() : false;
        }
    }

    /**
     * Static so the static receiver can call it; a null or empty URL is ignored.
     */
    public static void removeTask(String url) {
        if (!TextUtils.isEmpty(url)) {
            tasks.remove(url);
        }
    }

    public boolean isDownloaded(String url) {
        ConfigValidator.checkNotNull(url, "Url can't be null!");
        File file = getFile(url);
        return file.exists();
    }

    /**
     * While a task for the URL is live, no new one starts: the new listener replaces the old, and
     * this call's expectedMd5 is ignored.
     */
    private DownloadTask getOrStartTask(String url, String expectedMd5, DownloadListener listener) {
        synchronized (lock) {
            DownloadTask task = tasks.get(url);
            if (task == null) {
                // 开始新的下载
                task = new DownloadTask(context, mainExecutor, url, expectedMd5, config, listener);
                // Stored before submitting, under the lock, so a second call for the same URL
                // finds it and only swaps the listener.
                tasks.put(url, task);
                // The single-thread executor runs tasks in submission order, so a queued download
                // does not start until the one ahead of it ends.
                executor.submit(task);
            } else {
                // 转移注册监听
                task.setListener(listener);
            }
            return task;
        }
    }

    /**
     * Builds the same path as DownloadTarget.resolveFile, which the task writes to.
     */
    public File getFile(String url) {
        File dir = config.dir;
        String name = config.namer.generate(url);
        return new File(dir, name);
    }

    /**
     * 获取默认的缓存目录
     */
    public static File getDefaultDir(Context context) {
        return DownloadDirs.getDir(context, "MiDriveMijiaApp");
    }

    public static File getDir(Context context, String name) {
        return DownloadDirs.getDir(context, name);
    }

    public static final class Builder {
        private Context context;
        private File dir;
        private FileNameGenerator namer;
        private CacheStrategy strategy;

        public Builder(Context context) {
            this.dir = getDefaultDir(context);
            this.strategy = new DefaultStrategy();
            this.namer = new DefaultNameGenerator();
            this.context = context;
        }

        public Builder setDirectory(File dir) {
            this.dir = ConfigValidator.checkNotNull(dir);
            return this;
        }

        public Builder setNamer(FileNameGenerator namer) {
            this.namer = ConfigValidator.checkNotNull(namer);
            return this;
        }

        /**
         * Replaces the default strategy with a SizedStrategy of this size; the size is not checked
         * here.
         */
        public Builder setCacheSize(int size) {
            this.strategy = new SizedStrategy(size);
            return this;
        }

        public DownloadManager build() {
            DownloadTarget config = createConfig();
            return new DownloadManager(context, config);
        }

        private DownloadTarget createConfig() {
            return new DownloadTarget(dir, namer, strategy);
        }
    }
}
