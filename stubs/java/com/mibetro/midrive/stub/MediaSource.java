// The source that the native player stand-ins (tv.danmaku.ijk.media.player.IjkMediaPlayer and
// org.videolan.libvlc.MediaPlayer) read in place of decoding: it opens a media URL on the calling
// thread, an HTTP GET for http(s), a TCP connection for rtsp (port 554 by default) and the file for
// a local path or file: URI, and hands out the bytes that arrive.
package com.mibetro.midrive.stub;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class MediaSource {
    /**
     * Nominal rate at which a source of known length plays: 1 MB a second.
     */
    public static final long BYTES_PER_SECOND = 1000000;
    private static final int TIMEOUT = 10000;

    private volatile boolean mClosed;
    private volatile Closeable mConnection;
    private InputStream mIn;
    private long mLength;

    /**
     * Opens the path. Returns the http status, HTTP_OK for rtsp and files; a status other than
     * 200 or 206 leaves the source closed. A refused connection or a failed open throws.
     */
    public int open(String path) throws IOException {
        URI uri = path.startsWith("/") ? new File(path).toURI() : URI.create(path);
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri);
            FileInputStream stream = new FileInputStream(file);
            keep(stream);
            mLength = file.length();
            mIn = stream;
        } else if ("rtsp".equals(uri.getScheme())) {
            Socket socket = new Socket();
            keep(socket);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort()), TIMEOUT);
            mIn = socket.getInputStream();
        } else {
            final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                connection.disconnect();
                return status;
            }
            keep(new Closeable() {
                @Override
                public void close() {
                    connection.disconnect();
                }
            });
            mLength = Math.max(0, connection.getContentLength());
            mIn = connection.getInputStream();
        }
        return HttpURLConnection.HTTP_OK;
    }

    /**
     * Bytes the source holds: an http Content-Length or the file's length; 0 for a live stream.
     */
    public long getLength() {
        return mLength;
    }

    /**
     * Milliseconds the length lasts at BYTES_PER_SECOND; 0 for a live stream.
     */
    public long getDuration() {
        return mLength * 1000 / BYTES_PER_SECOND;
    }

    /**
     * Reads what arrives next, as InputStream.read does: -1 once the server closes or the file
     * ends.
     */
    public int read(byte[] buffer) throws IOException {
        return mIn.read(buffer);
    }

    /**
     * Closes the connection; one opened after this is closed at once.
     */
    public void close() {
        mClosed = true;
        Closeable connection = mConnection;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void keep(Closeable connection) throws IOException {
        mConnection = connection;
        if (mClosed) {
            connection.close();
        }
    }
}
