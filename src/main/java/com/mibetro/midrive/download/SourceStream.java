/*
 * Reads a remote file over HttpURLConnection from a byte offset, so a download can resume where it
 * stopped. Call open before read; close releases both the stream and the connection. The total
 * length is first taken from a SharedPreferences entry keyed by the URL and is rewritten whenever
 * a response carries Content-Length, so later instances for the same URL know the size. Every
 * IOException is wrapped into a DownloadException, or into an InterruptedDownloadException when
 * the thread is interrupted.
 */
package com.mibetro.midrive.download;

import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从指定偏移处读取远端文件的HTTP数据源
 */
public class SourceStream {
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Range Not Satisfiable: the offset is already at the end of the resource.
     */
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    private final String url;
    /**
     * Total length of each URL, kept from earlier requests.
     */
    private final SharedPreferences store;
    private HttpURLConnection connection;
    private InputStream inputStream;
    /**
     * Total bytes of the resource, -1 while neither the store nor a response has given it.
     */
    private int length;

    public SourceStream(String url, SharedPreferences store) {
        this.url = url;
        this.store = store;
        // Starting from the stored length lets open recognise a 416 at the very end of a resumed
        // download.
        this.length = store.getInt(url, -1);
    }

    /**
     * Requests the resource from offset on, with a "Range: bytes=offset-" header.
     */
    public void open(int offset) throws DownloadException {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Offset 0 sends no Range header, so the server answers 200 with the whole resource.
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // A 416 counts as end of data only when offset equals the known length. With length -1
            // or any other offset, the code goes on to the error below.
            if (code == HTTP_RANGE_NOT_SATISFIABLE && offset == length) {
                // Everything was read before; the stored length still tells the size.
                inputStream = new ByteArrayInputStream(new byte[0]);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException("Error opening " + url + ", response code " + code);
            }
            int contentLength = connection.getContentLength();
            if (contentLength >= 0) {
                // A 206 body holds only the rest of the file, so the total is offset plus its
                // length: offset 1000 with Content-Length 4000 gives 5000. A 200 body is the whole
                // resource.
                length = code == HttpURLConnection.HTTP_PARTIAL ? offset + contentLength : contentLength;
                // apply writes in the background; the stored value gives later instances the size
                // before they get any response.
                store.edit().putInt(url, length).apply();
            }
            inputStream = new BufferedInputStream(connection.getInputStream());
            if (code == HttpURLConnection.HTTP_OK) {
                // The server ignored the range and sends the whole resource: drop what lies
                // before offset.
                long skipped = 0;
                // skip may skip fewer bytes than asked, so it runs in a loop. A result of 0 or
                // less means the data ended before offset, and open fails.
                while (skipped < offset) {
                    long n = inputStream.skip(offset - skipped);
                    if (n <= 0) {
                        throw new IOException("Source ended before offset " + offset);
                    }
                    skipped += n;
                }
            }
        } catch (IOException e) {
            throw wrap("Error opening " + url + " at offset " + offset, e);
        }
    }

    /**
     * @return 资源的总字节数，未知时为-1
     */
    public int length() {
        return length;
    }

    /**
     * @return 读到的字节数，读完时为-1
     */
    public int read(byte[] buffer) throws DownloadException {
        try {
            // May return fewer bytes than buffer.length, so callers loop until -1.
            return inputStream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw wrap("Error reading data from " + url, e);
        }
    }

    public void close() throws DownloadException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw wrap("Error closing " + url, e);
        } finally {
            // disconnect runs in finally, so the connection is released even when closing the
            // stream throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private DownloadException wrap(String message, IOException e) {
        // isInterrupted reads the flag without clearing it, so callers still see the thread as
        // interrupted.
        return Thread.currentThread().isInterrupted()
                ? new InterruptedDownloadException(message, e) : new DownloadException(message, e);
    }

    @Override
    public String toString() {
        return "SourceStream{url='" + url + "'}";
    }
}
