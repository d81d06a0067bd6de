/*
 * Runs a loopback HTTP server that a media player uses in place of a remote URL. getProxyUrl puts
 * the encoded remote URL into the local path. Each connection gets its own thread, which parses
 * the request line and any Range header. respond then either streams a completed cache file or
 * fetches from SourceStream while appending to a SegmentWriter. The writing set lets only one
 * connection fill a given URL's cache file at a time; others pass the data through without
 * caching.
 */
package com.mibetro.midrive.download.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.download.DownloadException;
import com.mibetro.midrive.download.SourceStream;
import com.mibetro.midrive.download.cache.DefaultNameGenerator;
import com.mibetro.midrive.download.cache.CacheStrategy;
import com.mibetro.midrive.download.cache.FileNameGenerator;
import com.mibetro.midrive.download.cache.SegmentWriter;
import com.mibetro.midrive.download.cache.SizedStrategy;
import com.mibetro.midrive.download.util.SourceLengthStore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP proxy on 127.0.0.1: the player asks it for a remote file, and it serves the file
 * while caching it, so a cached part (or the whole file) is read from disk the next time.
 */
public class ProxyServer {
    private static final String TAG = ProxyServer.class.getSimpleName();
    /**
     * find also matches a closed range such as bytes=500-999 on its start, and the end is ignored.
     */
    private static final Pattern RANGE_HEADER = Pattern.compile("[Rr]ange:\\s*bytes=(\\d+)-");
    /**
     * 缓存目录内最多保留的视频文件数
     */
    private static final int MAX_CACHED_FILES = 3;

    /**
     * The shared instance, guarded by the class lock and cleared when the accept loop stops.
     */
    private static ProxyServer instance;

    private final ServerSocket serverSocket;
    private final File dir;
    private final FileNameGenerator namer = new DefaultNameGenerator();
    private final CacheStrategy strategy = new SizedStrategy(MAX_CACHED_FILES);
    private final SharedPreferences store;
    /**
     * URLs whose cache file a client is filling right now.
     */
    private final Set<String> writing = Collections.synchronizedSet(new HashSet<String>());

    private ProxyServer(Context context) throws IOException {
        // Port 0 lets the system pick a free port, which getProxyUrl reads later. The server
        // allows a backlog of 8 and is bound to the loopback address only.
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        File cacheDir = context.getExternalCacheDir();
        // Uses the external cache dir when there is one, otherwise the internal cache dir.
        dir = new File(cacheDir != null ? cacheDir : context.getCacheDir(), "video-cache");
        store = SourceLengthStore.get(context);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptClients();
            }
        }, TAG);
        // Marked daemon, so the accept loop does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @return null when the server socket can't be opened
     */
    public static synchronized ProxyServer getInstance(Context context) {
        if (instance == null) {
            try {
                // The application context keeps the singleton from holding on to an Activity.
                instance = new ProxyServer(context.getApplicationContext());
            } catch (IOException e) {
                LogUtil.error(TAG, "Error starting proxy", e);
            }
        }
        return instance;
    }

    /**
     * @param allowCachedFileUri true: a fully cached file is returned as a file URI
     */
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File file = new File(dir, namer.generate(url));
        // A file exists under the generated name only after SegmentWriter.complete has renamed it,
        // so a partial download never yields a file URI.
        if (allowCachedFileUri && file.exists()) {
            return Uri.fromFile(file).toString();
        }
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptClients() {
        while (true) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                // The next getInstance starts a new server.
                LogUtil.error(TAG, "Proxy stopped", e);
                // Locking on the class matches the static synchronized getInstance.
                synchronized (ProxyServer.class) {
                    instance = null;
                }
                return;
            }
            // One thread per client, so a long transfer does not hold up the new connections a
            // player opens when it seeks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }).start();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // "GET /<encoded url> HTTP/1.1"
            String path = reader.readLine().split(" ")[1];
            // substring(1) drops the leading slash that getProxyUrl puts before the encoded URL.
            String url = URLDecoder.decode(path.substring(1), "UTF-8");
            // -1: no Range header
            int range = -1;
            String line;
            // Headers end at the blank line. A null line at end of stream also stops the loop,
            // because isEmpty treats null as empty.
            while (!TextUtils.isEmpty(line = reader.readLine())) {
                Matcher matcher = RANGE_HEADER.matcher(line);
                if (matcher.find()) {
                    // If several Range lines arrive, the last one wins.
                    range = Integer.parseInt(matcher.group(1));
                }
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            respond(url, range, out);
            // Pushes the last buffered bytes out before the socket is closed in finally.
            out.flush();
        } catch (Exception e) {
            // Players close the connection whenever they seek.
            LogUtil.debug(TAG, "Proxy client ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.debug(TAG, "Error closing client: " + e);
            }
        }
    }

    private void respond(String url, int range, OutputStream out) throws IOException, DownloadException {
        // range -1 means there was no Range header: serving starts at 0 and the reply is a 200.
        int offset = Math.max(range, 0);
        // add returns false when another client already holds the URL, and then this one won't
        // cache. Only the client that added the URL removes it in finally.
        boolean locked = writing.add(url);
        try {
            SegmentWriter writer = new SegmentWriter(new File(dir, namer.generate(url)), dir, strategy);
            // A completed file is served from disk without any network request.
            if (writer.isCompleted()) {
                int total = writer.length();
                writeHeaders(out, range >= 0, offset, total);
                copyFile(writer.file, offset, total, out);
                return;
            }
            // Only one client at a time fills the cache, and only when its range starts inside
            // the cached part; any other client reads the source directly.
            int cached = writer.length();
            // Caching needs the data to be contiguous. With 1000 bytes cached, a request at 500
            // fetches from 1000 and serves bytes 500-999 from disk first. A request at 2000 would
            // leave a gap, so it is fetched from 2000 without caching.
            boolean caching = locked && offset <= cached;
            SourceStream source = new SourceStream(url, store);
            try {
                source.open(caching ? cached : offset);
                // The headers use the requested offset, not the fetch start, and the length
                // SourceStream has just learned, which is -1 if unknown.
                writeHeaders(out, range >= 0, offset, source.length());
                // The disk part is sent before the network bytes, so the client gets one
                // continuous stream from offset.
                if (caching && offset < cached) {
                    copyFile(writer.file, offset, cached, out);
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    if (caching) {
                        // Data is appended before it is sent, so what was written stays cached
                        // even if the client closes during out.write.
                        writer.append(buffer, read);
                    }
                    out.write(buffer, 0, read);
                }
                // Completes only when the file size equals a known total. With total -1 or a short
                // transfer, the partial file stays for the next resume.
                if (caching && writer.length() == source.length()) {
                    writer.complete();
                }
            } finally {
                source.close();
            }
        } finally {
            if (locked) {
                writing.remove(url);
            }
        }
    }

    /**
     * @param partial 请求带有Range头时回复206
     * @param total   文件总长度，未知时为-1
     */
    private void writeHeaders(OutputStream out, boolean partial, int offset, int total) throws IOException {
        StringBuilder headers = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        headers.append("Accept-Ranges: bytes\r\n");
        // With an unknown total the length headers are left out, and the closed connection marks
        // the end of the body.
        if (total >= 0) {
            // Content-Length counts only what is sent: total 5000 and offset 1000 give 4000, and
            // Content-Range reads bytes 1000-4999/5000.
            headers.append("Content-Length: ").append(total - offset).append("\r\n");
            if (partial) {
                headers.append("Content-Range: bytes ").append(offset).append('-').append(total - 1)
                        .append('/').append(total).append("\r\n");
            }
        }
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes("UTF-8"));
    }

    /**
     * Sends the bytes from (inclusive) to to (exclusive) of file.
     */
    private void copyFile(File file, int from, int to, OutputStream out) throws IOException {
        // RandomAccessFile lets the copy seek straight to from.
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            byte[] buffer = new byte[8192];
            int read;
            // Reads never go past to, even in a longer file. Reaching the end of the file before
            // to just ends the copy early.
            while (from < to && (read = in.read(buffer, 0, Math.min(buffer.length, to - from))) != -1) {
                out.write(buffer, 0, read);
                from += read;
            }
        } finally {
            in.close();
        }
    }
}
