/*
 * Uploads one local file to the URL from ApiUrls.getUploadUrl by splitting it into 100 KiB pieces
 * and posting each as its own multipart request. upload starts a PushTask, whose background loop
 * reads segments with RandomAccessFile and hands each to pushSegment with a bounded retry, while
 * progress and the outcome reach the UploadListener on the main thread. cancel sets the shared
 * volatile flag and cancels the task; the loop checks the flag between segments and between
 * retries. Listener calls are dropped once the context is gone.
 */
package com.ralledor.cardvr.net.request;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.LogUtil;
import com.ralledor.cardvr.api.ApiUrls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.BasicHttpContext;

public class FileUploader {

    public interface ProgressListener {
        void onBytesWritten(long sum);
    }

    /**
     * onProgress gets the file size and the bytes accepted so far; after a cancel, onFinished is
     * skipped and onCancelled is called instead.
     */
    public interface UploadListener {
        void onProgress(long total, long sent);
        void onCancelled();
        void onFinished(boolean isSuccess);

    }

    private static final String LOG_TAG = FileUploader.class.getSimpleName();
    private final byte[] binaryPartHeader = new StringBuilder("").append("Content-Transfer-Encoding").append(": ").append("binary").append("\r\n").append("\r\n").toString().getBytes();
    private final byte[] eightBitPartHeader = new StringBuilder("").append("Content-Transfer-Encoding").append(": ").append("8bit").append("\r\n").append("\r\n").toString().getBytes();
    /**
     * Needed by ApiUrls for the upload URL and by isContextGone to decide whether listener calls
     * should still be made.
     */
    private Context context;
    private UploadListener listener;
    private PushTask pushTask;
    /**
     * Written by cancel on the calling thread and read by the background loop; volatile makes the
     * change visible there without locking.
     */
    private volatile boolean cancelled;

    public FileUploader(Context context, UploadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Each call resets the cancel flag and starts a fresh PushTask, since an AsyncTask instance
     * can run only once. A null upload URL becomes an empty string, which doInBackground rejects.
     */
    public void upload(File file, String remoteName) {
        cancelled = false;
        URL cameraUploadUrl = ApiUrls.getUploadUrl(context);
        String url = cameraUploadUrl != null ? cameraUploadUrl.toString() : "";
        pushTask = new PushTask(url, file,remoteName);
        pushTask.execute();
    }

    /**
     * Does nothing before the first upload. cancel(true) interrupts the worker and makes AsyncTask
     * call onCancelled instead of onPostExecute, while the flag stops the segment and retry loops.
     */
    public void cancel() {
        if (pushTask != null) {
            pushTask.stopTask();
            cancelled = true;
        }
    }

    /**
     * True when there is no context or, on API 17 and later, an Activity context has been
     * destroyed; below 17 an Activity always counts as alive.
     */
    @TargetApi(17)
    public boolean isContextGone() {
        if (context == null) {
            return true;
        } else if (Build.VERSION.SDK_INT >= 17 && context instanceof Activity) {
            return ((Activity) context)
                    .isDestroyed()
                    ;
        } else {
            return false;
        }
    }

    /**
     * Posts one segment as a multipart part named "file" under the given name and succeeds when
     * the status line contains "200", e.g. "HTTP/1.1 200 OK". Any exception yields false, and the
     * finally block aborts the request on every path, including after success.
     */
    private boolean pushSegment(HttpClient httpClient, String url, byte[] part, String fileName) {
        HttpPost httpPost = new HttpPost(url);
        boolean result = false;

        try {
                ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new ProgressListener() {
                    @Override
                    public void onBytesWritten(long sum) {
                    }
                });

                multipartEntity.addPart("file", new ByteArrayBody(part, fileName));
                httpPost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost, new BasicHttpContext());
                String response = httpResponse.getStatusLine().toString();
                LogUtil.debug(LOG_TAG, "pushDataSegment " + fileName + ":" + response);
                if (response != null && response.toLowerCase().contains("200")) {
                    result = true;
                    return result;
                }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpPost != null) {
                try {
                    httpPost.abort();
                } catch (Exception e1) {
                }
            }
        }
        return result;
    }

    /**
     * Progress values are (total size, bytes sent), and the result tells whether every segment was
     * accepted.
     */
    public class PushTask extends AsyncTask<String, Long, Boolean> {
        private File file;
        private String remoteName;
        private String url;
        /**
         * Kept so onCancelled can shut down this client's connections.
         */
        private HttpClient httpClient;
        private long totalSize;

        public PushTask(String url, File file, String remoteName) {
            this.url = url;
            this.file = file;
            this.remoteName=remoteName;
        }

        @Override
        protected void onPreExecute() {

        }

        public void stopTask() {
            cancel(true);
        }

        /**
         * Returns false before any network work if a cancel came first, the URL is empty or the
         * file is missing.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            if (cancelled) {
                return false;
            }
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            if (file == null || !file.exists()) {
                return false;
            }
            totalSize = file.length();
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return false;
            }

            // Create a new HttpClient
            HttpClient client = new DefaultHttpClient();
            httpClient = client;

            ((DefaultHttpClient) client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

            // Automatic retries are turned off just above, so a failed post comes straight back to
            // the loop, which counts its own attempts. The socket timeout is 20000 ms for every
            // segment but the last.
            client.getParams().setParameter("http.socket.timeout", 20000);

            final long granularity = 100 * 1024;
            // 传输单元
            int segmentCount = (int) (totalSize / granularity);
            // Rounds up: a 250,000-byte file gives 2 full segments of 102,400 bytes plus one of
            // 45,200, so 3. An empty file gives 0 segments, so nothing is sent and the task
            // reports success.
            if (totalSize % granularity != 0) {
                segmentCount++;
            }
            LogUtil.debug(LOG_TAG, "PushTask segmentCount :" + segmentCount);
            long sumLength = 0;
            for (int i = 0; i < segmentCount; i++) {
                // Reported before each segment, so the first report shows 0 sent and later ones
                // count only segments already accepted.
                publishProgress(totalSize, sumLength);
                long readLength = granularity;
                byte[] part;
                // The last segment's array is sized to the bytes left so the part carries no
                // padding zeros.
                if (totalSize - sumLength < granularity) {
                    readLength = (totalSize - sumLength);
                    part = new byte[(int) readLength];
                } else {
                    part = new byte[100 * 1024];
                }
                // A non-empty remote name is used as the base; otherwise the local file name is.
                String fileName;
                if (TextUtils.isEmpty(remoteName)) {
                    fileName = file.getName();
                } else {
                    fileName = remoteName;
                }
                // Appends a two-digit index below 10 and the plain index after, e.g. clip.mp4 in
                // three pieces becomes clip.mp400, clip.mp401 and clip.mp402end.
                if (i < 10) {
                    fileName = fileName + "0" + i;
                } else {
                    fileName = fileName + i;
                }
                // Marks the final segment with "end" and raises its socket timeout to 50000 ms; a
                // single-segment file is named base00end.
                if (i >= segmentCount - 1) {
                    client.getParams().setParameter("http.socket.timeout", 50000);
                    fileName += "end";
                }
                try {
                    // Seeking to sumLength each time keeps the read in step with the bytes already
                    // accepted.
                    raf.seek(sumLength);
                    raf.read(part, 0, (int) readLength);
                    int retryTimes = 0;
                    // One first try plus up to five retries, six posts in all; a cancel or the
                    // sixth failure shuts down the client, closes the file and fails the task.
                    while (!pushSegment(client, url, part, fileName)) {
                        if (cancelled || retryTimes >= 5) {
                            if (client != null) {
                                client.getConnectionManager().shutdown();
                            }
                            raf.close();

                            return false;
                        }
                        retryTimes++;
                    }
                    sumLength += readLength;

                } catch (IOException e) {
                    e.printStackTrace();
                    // A segment that cannot be read from the file fails the upload.
                    client.getConnectionManager().shutdown();
                    try {
                        raf.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    return false;
                }
                // Checked after every accepted segment, so a cancel takes effect before the next
                // one starts.
                if (cancelled) {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }

                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return false;
                }

            }
            publishProgress(totalSize, totalSize);
            if (client != null) {
                client.getConnectionManager().shutdown();
            }

            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            notifyProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        /**
         * Drops the result once cancelled or when the context is gone.
         */
        protected void notifyResult(Boolean isSuccess) {
            if (!isContextGone()) {
                if (listener != null && !cancelled) {
                    listener.onFinished(isSuccess);
                }
            }
        }

        protected void notifyProgress(Long... values) {
            if (!isContextGone()) {
                if (listener != null && !cancelled) {
                    listener.onProgress(values[0], values[1]);
                }
            }
        }

        /**
         * Runs on the main thread after cancel(true) instead of onPostExecute; shutting down the
         * client ends any request still blocking the worker. Unlike the other notifications it
         * ignores the cancelled flag, so the listener does hear of the cancel.
         */
        @Override
        protected void onCancelled() {
            if (httpClient != null) {
                try {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!isContextGone()) {
                if (listener != null) {
                    listener.onCancelled();
                }

            }
        }
    }

    /**
     * Multipart body that reports how many bytes it has written while being sent, counting
     * boundaries and part headers as well as the payload.
     */
    public class ProgressMultipartEntity extends MultipartEntity {

        public ProgressMultipartEntity(HttpMultipartMode mode, final ProgressListener listener) {
            super(mode);
            progressListener = listener;
        }

        private final ProgressListener progressListener;

        /**
         * Each writeTo call wraps the stream anew, so the count restarts at 0 for every send of
         * the body.
         */
        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            super.writeTo(new ProgressOutputStream(outstream, progressListener));
        }

        public class ProgressOutputStream extends FilterOutputStream {

            private final ProgressListener listener;
            private long bytesWritten;

            public ProgressOutputStream(OutputStream out, ProgressListener listener) {
                super(out);
                this.listener = listener;
                bytesWritten = 0;
            }

            /**
             * Forwards the whole block in one call instead of FilterOutputStream's default
             * byte-by-byte loop, then reports the running total.
             */
            @Override
            public void write(byte[] buffer, int offset, int len) throws IOException {
                out.write(buffer, offset, len);
                bytesWritten += len;
                LogUtil.debug(LOG_TAG, "transferred [" + bytesWritten + "] len [" + len + "]");
                if (listener != null) {
                    listener.onBytesWritten(bytesWritten);
                }
            }

            @Override
            public void write(int oneByte) throws IOException {
                out.write(oneByte);
                bytesWritten++;
                LogUtil.debug(LOG_TAG, "transferred [" + bytesWritten + "]");
                if (listener != null) {
                    listener.onBytesWritten(bytesWritten);
                }
            }

        }
    }

}
