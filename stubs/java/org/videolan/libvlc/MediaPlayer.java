// Stand-in for VLC's MediaPlayer (org.videolan.android:libvlc-all), whose native libraries are
// built for Android's libc and do not load on the host. It decodes and renders nothing. The first
// play() opens the media's URL on a background thread through com.mibetro.midrive.stub.MediaSource,
// an HTTP GET for http(s) and a TCP connection for rtsp, and the events reach the listener on the
// main looper from what arrives:
// - Buffering at 0 once the source is open (http status 200 or 206, or the connection made);
// - Buffering at 100 and Playing with the first bytes; a server that sends nothing leaves it
//   buffering;
// - EndReached when the server closes the stream;
// - EncounteredError when the address refuses, the read fails or another http status answers.
// stop() reports Stopped, and nothing is reported after it. While playing, the time advances with
// SystemClock.uptimeMillis(); the length is an http Content-Length at MediaSource.BYTES_PER_SECOND,
// 0 for a live stream.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.mibetro.midrive.stub.MediaSource;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.IOException;
import java.net.HttpURLConnection;

public class MediaPlayer {
    private final MediaSource mSource = new MediaSource();
    private Media mMedia;
    private EventListener mEventListener;
    private boolean mOpening;
    private boolean mStopped;
    private boolean mReady;
    private boolean mPlaying;
    private long mLength;
    private long mTime;
    private long mStartedAt;

    /**
     * Events from the opening thread, each message's what an event type; none is delivered once
     * stopped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mStopped) {
                return;
            }
            switch (msg.what) {
                case Event.Playing:
                    mLength = (Long) msg.obj;
                    mReady = true;
                    startPlaying();
                    return;
                case Event.EndReached:
                case Event.EncounteredError:
                    pause();
                    mReady = false;
                    break;
            }
            report(new Event(msg.what, msg.arg1));
        }
    };

    private final IVLCVout mVLCVout = new IVLCVout() {
        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVLCVout;
    }

    /**
     * The first call opens the media; once it plays, a call after pause() goes on from the time
     * reached.
     */
    public void play() {
        if (!mOpening) {
            mOpening = true;
            final String uri = mMedia.getUri().toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    open(uri);
                }
            }, "MediaPlayer").start();
        } else if (mReady && !mPlaying) {
            startPlaying();
        }
    }

    private void startPlaying() {
        mPlaying = true;
        mStartedAt = SystemClock.uptimeMillis();
        report(new Event(Event.Playing, 0));
    }

    private void open(String uri) {
        try {
            int status = mSource.open(uri);
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                mHandler.sendEmptyMessage(Event.EncounteredError);
                return;
            }
            mHandler.obtainMessage(Event.Buffering, 0, 0).sendToTarget();
            byte[] buffer = new byte[8192];
            if (mSource.read(buffer) != -1) {
                mHandler.obtainMessage(Event.Buffering, 100, 0).sendToTarget();
                mHandler.obtainMessage(Event.Playing, mSource.getDuration()).sendToTarget();
                while (mSource.read(buffer) != -1) {
                    // Nothing is decoded: the stream is only drained until it ends.
                }
            }
            mHandler.sendEmptyMessage(Event.EndReached);
        } catch (IOException e) {
            mHandler.sendEmptyMessage(Event.EncounteredError);
        }
    }

    private void report(Event event) {
        if (mEventListener != null) {
            mEventListener.onEvent(event);
        }
    }

    public void pause() {
        mTime = getTime();
        mPlaying = false;
    }

    /**
     * Closes the source and reports Stopped; nothing is reported after this.
     */
    public void stop() {
        if (!mStopped) {
            pause();
            mStopped = true;
            mReady = false;
            mSource.close();
            mHandler.removeCallbacksAndMessages(null);
            report(new Event(Event.Stopped, 0));
        }
    }

    public void release() {
        stop();
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getTime() {
        long time = mPlaying ? mTime + SystemClock.uptimeMillis() - mStartedAt : mTime;
        return mLength > 0 ? Math.min(time, mLength) : time;
    }

    public void setTime(long time) {
        mTime = time;
        mStartedAt = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return mLength;
    }

    public static class Event {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;

        public final int type;
        private final float mBuffering;

        Event(int type, float buffering) {
            this.type = type;
            mBuffering = buffering;
        }

        /**
         * How full the buffer is, from 0 to 100, for a Buffering event.
         */
        public float getBuffering() {
            return mBuffering;
        }
    }

    public interface EventListener {

        void onEvent(Event event);
    }
}
