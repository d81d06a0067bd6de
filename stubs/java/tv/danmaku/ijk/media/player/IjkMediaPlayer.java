// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java), a native player
// library that no package registry serves. It decodes and renders nothing. prepareAsync opens the
// data source on a background thread through com.mibetro.midrive.stub.MediaSource, an HTTP GET for
// http(s), a TCP connection for rtsp and the file for a local path, and the outcome reaches the
// listeners on the main looper:
// - http: status 200 or 206 is prepared, with the Content-Length taken as played at
//   MediaSource.BYTES_PER_SECOND for the duration, and the body is read on to report the buffered
//   percentage;
//   another status is an error with the status as extra.
// - rtsp: a connection is prepared as a live stream (duration 0) that completes when the server
//   closes it.
// - a local path (or file: URI): prepared with the file's length taken as played at
//   MediaSource.BYTES_PER_SECOND, like an http body.
// - a refused connection or a failed read is an error with MEDIA_ERROR_IO as extra.
// While playing, the position advances with SystemClock.uptimeMillis(); reaching the duration
// completes.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.mibetro.midrive.stub.MediaSource;

import java.io.IOException;
import java.net.HttpURLConnection;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MSG_PREPARED = 1;
    private static final int MSG_BUFFERING = 2;
    private static final int MSG_COMPLETED = 3;
    private static final int MSG_ERROR = 4;

    private final MediaSource mSource = new MediaSource();
    private String mPath;
    private volatile boolean mStopped;
    private boolean mPlaying;
    private long mDuration;
    private long mPosition;
    private long mStartedAt;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;

    /**
     * Messages from the opening thread and the end of playback; none is delivered once stopped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mStopped) {
                return;
            }
            switch (msg.what) {
                case MSG_PREPARED:
                    mDuration = (Long) msg.obj;
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                    }
                    break;
                case MSG_BUFFERING:
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, msg.arg1);
                    }
                    break;
                case MSG_COMPLETED:
                    pause();
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                    }
                    break;
                case MSG_ERROR:
                    pause();
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, msg.arg1);
                    }
                    break;
            }
        }
    };

    /**
     * Loads the native libraries in place of System.loadLibrary; the stand-in has none.
     */
    public interface IjkLibLoader {
    }

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setDataSource(String path) {
        mPath = path;
    }

    public void setDisplay(SurfaceHolder holder) {
        // Nothing is rendered.
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                open();
            }
        }, "IjkMediaPlayer").start();
    }

    private void open() {
        try {
            int status = mSource.open(mPath);
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                mHandler.obtainMessage(MSG_ERROR, status, 0).sendToTarget();
                return;
            }
            long length = mSource.getLength();
            long duration = mSource.getDuration();
            mHandler.obtainMessage(MSG_PREPARED, duration).sendToTarget();
            byte[] buffer = new byte[8192];
            long received = 0;
            int count;
            while ((count = mSource.read(buffer)) != -1) {
                received += count;
                if (length > 0) {
                    mHandler.obtainMessage(MSG_BUFFERING, (int) (received * 100 / length), 0).sendToTarget();
                }
            }
            // A source without a duration ends when its connection does.
            if (duration == 0) {
                mHandler.sendEmptyMessage(MSG_COMPLETED);
            }
        } catch (IOException e) {
            mHandler.obtainMessage(MSG_ERROR, MEDIA_ERROR_IO, 0).sendToTarget();
        }
    }

    public void start() {
        if (!mPlaying) {
            mPlaying = true;
            mStartedAt = SystemClock.uptimeMillis();
            if (mDuration > 0) {
                mHandler.sendEmptyMessageDelayed(MSG_COMPLETED, mDuration - mPosition);
            }
        }
    }

    public void pause() {
        mPosition = getCurrentPosition();
        mPlaying = false;
        mHandler.removeMessages(MSG_COMPLETED);
    }

    public void seekTo(long msec) {
        boolean playing = mPlaying;
        pause();
        mPosition = msec;
        if (playing) {
            start();
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getCurrentPosition() {
        long position = mPlaying ? mPosition + SystemClock.uptimeMillis() - mStartedAt : mPosition;
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    /**
     * Stops playing and closes the source; no listener is called after this.
     */
    public void stop() {
        pause();
        mStopped = true;
        mSource.close();
    }

    public void release() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        // No info is reported: nothing is decoded, so playback never waits for data.
    }
}
