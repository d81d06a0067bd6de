/*
 * Runs DownloadManager against an in-process LocalServer that serves one fixed random payload at
 * three paths. servePayload honours "bytes=N-" Range requests, and the cutAfter and gate fields
 * let a test cut a reply short or pause it partway. A Recorder listener captures callbacks as
 * event strings and progress as "total/readed" strings. awaitTrue polls while draining the main
 * looper, so callbacks that reach the main thread are delivered during the wait. ranges() reads
 * the server's request log to show whether a download started fresh or resumed from an offset.
 */
package com.mibetro.midrive.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mibetro.midrive.LocalServer;
import com.mibetro.midrive.download.cache.FileNameGenerator;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Drives DownloadManager the way DeviceUpgradeActivity does: an "ota/<device>" directory, one
 * package kept, files named after the last URL segment, an MD5 to check and force = true.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The payload length in bytes, also used as the expected final progress and the end of served
     * ranges.
     */
    private static final int SIZE = 100_000;

    /**
     * Filled in setUp; every path serves these same bytes.
     */
    private final byte[] payload = new byte[SIZE];
    /** When positive, the next reply stops after this many bytes and drops the connection. */
    private final AtomicInteger cutAfter = new AtomicInteger();
    /** When set, replies pause after their first 8 KiB until it opens. */
    private volatile CountDownLatch gate;

    private Application app;
    private LocalServer server;
    private File dir;
    private DownloadManager manager;

    @Before
    public void setUp() throws IOException {
        // A fixed seed yields the same payload on every run.
        new Random(7).nextBytes(payload);
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        // Only these paths have a handler; the "/missing/..." paths the tests use have none.
        for (String path : new String[]{"/fw/pkg.zip", "/fw/v1.zip", "/fw/v2.zip"}) {
            server.handle(path, this::servePayload);
        }

        // A cache subdirectory named the way the upgrade flow names its per-device directory.
        dir = new File(app.getCacheDir(), "MiDriveMijiaApp/ota/dev1");
        // A disk with room to spare; Robolectric's default StatFs reports none.
        ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000);
        // With a cache size of 1, one package is kept; the namer keeps the text after the last
        // slash, so ".../fw/pkg.zip" becomes "pkg.zip".
        manager = new DownloadManager.Builder(app)
                .setDirectory(dir).setCacheSize(1)
                .setNamer(new FileNameGenerator() {
                    @Override
                    public String generate(String url) {
                        return url.substring(url.lastIndexOf("/") + 1);
                    }
                }).build();
    }

    @After
    public void tearDown() {
        // The field is volatile; copying it once makes the null check and countDown act on the
        // same latch.
        CountDownLatch pause = gate;
        if (pause != null) {
            // Releases a reply still paused in the server, so its thread can end before the server
            // closes.
            pause.countDown();
        }
        server.close();
    }

    @Test
    public void downloadsPackageIntoDirectoryUnderNamersNameWithProgressAndMd5Check() throws Exception {
        Recorder listener = new Recorder();
        // The last argument, force, is true, as the upgrade flow passes it.
        manager.download(server.url("/fw/pkg.zip"), md5(payload), listener, true);
        awaitEnd(listener);

        File expected = new File(dir, "pkg.zip");
        // "verifying" comes first because an MD5 was given.
        assertEquals(Arrays.asList("verifying", "success"), listener.events);
        assertEquals(expected, listener.file);
        assertArrayEquals(payload, Files.readAllBytes(expected.toPath()));
        // A single request with no Range header, so the file was fetched whole.
        assertEquals(Collections.singletonList("none"), ranges());
        assertTrue(listener.progress.size() > 1);
        // The final progress entry reports the full size as both total and bytes read.
        assertEquals(SIZE + "/" + SIZE, listener.progress.get(listener.progress.size() - 1));
        // The media scanner is told about the finished file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(expected), scan.getData());
    }

    @Test
    public void cacheSizeOneKeepsOnlyNewestPackage() throws Exception {
        Recorder first = new Recorder();
        // No MD5, so no verifying step happens.
        manager.download(server.url("/fw/v1.zip"), null, first, true);
        awaitEnd(first);
        // Downloaded during an earlier upgrade.
        assertTrue(first.file.setLastModified(System.currentTimeMillis() - 3_600_000));

        Recorder second = new Recorder();
        manager.download(server.url("/fw/v2.zip"), null, second, true);
        awaitEnd(second);

        assertEquals(Collections.singletonList("success"), second.events);
        // Only the newest package remains after the second download.
        assertArrayEquals(new String[]{"v2.zip"}, dir.list());
    }

    @Test
    public void interruptedDownloadResumesWithRangeRequest() throws Exception {
        String url = server.url("/fw/pkg.zip");
        // Only the next reply is cut, after 30,000 bytes; servePayload clears the value once it
        // has used it.
        cutAfter.set(30_000);
        Recorder broken = new Recorder();
        manager.download(url, md5(payload), broken, true);
        awaitEnd(broken);
        assertEquals(Collections.singletonList("error"), broken.events);

        Recorder resumed = new Recorder();
        manager.download(url, md5(payload), resumed, true);
        awaitEnd(resumed);

        // The second request asks from byte 30000, the length of the partial file left by the
        // broken download.
        assertEquals(Arrays.asList("none", "bytes=30000-"), ranges());
        assertEquals(Arrays.asList("verifying", "success"), resumed.events);
        assertEquals(SIZE + "/" + SIZE, resumed.progress.get(resumed.progress.size() - 1));
        assertArrayEquals(payload, Files.readAllBytes(resumed.file.toPath()));
    }

    @Test
    public void errorStatusMd5MismatchAndFullDiskReachTheListener() throws Exception {
        Recorder notFound = new Recorder();
        // No handler serves this path.
        manager.download(server.url("/missing/pkg.zip"), null, notFound, true);
        awaitEnd(notFound);
        assertEquals(Collections.singletonList("error"), notFound.events);

        // A package that fails the check is not kept.
        Recorder mismatch = new Recorder();
        // A well-formed MD5 that does not match the payload.
        manager.download(server.url("/fw/pkg.zip"), "0123456789abcdef0123456789abcdef", mismatch, true);
        awaitEnd(mismatch);
        assertEquals(Arrays.asList("verifying", "error"), mismatch.events);
        // The directory is empty: the rejected file was deleted.
        assertArrayEquals(new String[0], dir.list());

        // Less than 8 KiB left: a failure is reported as lack of space.
        ShadowStatFs.registerStats(dir, 100_000, 1, 1);
        Recorder full = new Recorder();
        // Another unserved path; with the disk near full, the same failure is reported as
        // "nospace" instead of "error".
        manager.download(server.url("/missing/other.zip"), null, full, true);
        awaitEnd(full);
        assertEquals(Collections.singletonList("nospace"), full.events);
    }

    @Test
    public void existingFileIsReportedUnlessForced() throws Exception {
        File existing = new File(dir, "pkg.zip");
        // mkdirs returning true shows the directory did not exist before this test.
        assertTrue(dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(existing)) {
            out.write("old package".getBytes("UTF-8"));
        }

        Recorder kept = new Recorder();
        // force is false, so the existing file is reported and no request is made.
        manager.download(server.url("/fw/pkg.zip"), null, kept, false);
        awaitEnd(kept);
        assertEquals(Collections.singletonList("exists"), kept.events);
        assertTrue(ranges().isEmpty());

        // Forced, the old file is replaced by a fresh download, not resumed from its length.
        Recorder forced = new Recorder();
        manager.download(server.url("/fw/pkg.zip"), null, forced, true);
        awaitEnd(forced);
        assertEquals(Collections.singletonList("success"), forced.events);
        // No Range header, although an 11-byte file was already present.
        assertEquals(Collections.singletonList("none"), ranges());
        assertArrayEquals(payload, Files.readAllBytes(existing.toPath()));
    }

    /**
     * A user cancel clears the listener, so the download stops without any callback, not even
     * onCancel. The end broadcast still frees the URL for a new download. The thread interrupt
     * that also counts as cancellation cannot be reached: the executor is private and never
     * interrupted.
     */
    @Test
    public void cancelStopsSilentlyAndFreesUrlForNextDownload() throws Exception {
        String url = server.url("/fw/pkg.zip");
        // Counts down on the end broadcast, which marks when the cancelled task has finished.
        final CountDownLatch ended = new CountDownLatch(1);
        BroadcastReceiver endReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended.countDown();
            }
        };
        LocalBroadcastManager.getInstance(app)
                .registerReceiver(endReceiver, new IntentFilter(DownloadDirs.ACTION_DOWNLOAD_END));
        // Pauses the reply after its first 8 KiB, so the download is still running when it is
        // cancelled.
        gate = new CountDownLatch(1);
        final Recorder cancelled = new Recorder();
        int progressAtCancel;
        try {
            manager.download(url, null, cancelled, true);
            // At least one progress report shows the download is under way before the cancel.
            awaitTrue(() -> !cancelled.progress.isEmpty());

            // cancel returns true while the URL is still downloading.
            assertTrue(manager.cancel(url));
            // The progress count at cancel time; it must not grow afterwards.
            progressAtCancel = cancelled.progress.size();
            // Lets the server finish the reply, so the download thread can notice the cancel and
            // end.
            gate.countDown();
            assertTrue(ended.await(10, TimeUnit.SECONDS));
            // After the end broadcast the URL is no longer tracked, so cancel returns false.
            assertFalse(manager.cancel(url));
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(endReceiver);
        }

        // The next download must not pause.
        gate = null;
        Recorder again = new Recorder();
        manager.download(url, null, again, true);
        awaitEnd(again);
        assertEquals(Collections.singletonList("success"), again.events);
        assertArrayEquals(payload, Files.readAllBytes(again.file.toPath()));
        // The single download thread finished the cancelled task before this one, so anything
        // it posted has been delivered by now.
        assertTrue(cancelled.events.isEmpty());
        assertEquals(progressAtCancel, cancelled.progress.size());
    }

    /**
     * Serves the payload from the offset of a "bytes=N-" range (206 with Content-Range), cut short
     * or paused when the test asks for it.
     */
    private void servePayload(LocalServer.Request request, HttpExchange exchange) throws IOException {
        String range = request.header("Range");
        // Parses a "bytes=N-" header by dropping the 6-character prefix and the trailing dash,
        // e.g. "bytes=30000-" gives 30000.
        int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
        if (from > 0) {
            // For from = 30000 this sends "bytes 30000-99999/100000" with a body length of 70,000.
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
            exchange.sendResponseHeaders(206, SIZE - from);
        } else {
            exchange.sendResponseHeaders(200, SIZE);
        }
        OutputStream out = exchange.getResponseBody();
        try {
            // getAndSet makes a cut apply to one reply only.
            int cut = cutAfter.getAndSet(0);
            CountDownLatch pause = gate;
            if (cut > 0) {
                // Fewer bytes than the declared length, so the client sees the body end early.
                out.write(payload, from, cut);
                out.flush();
            } else if (pause != null) {
                // Sends 8192 bytes and flushes, so the client gets data and reports progress
                // before the pause.
                out.write(payload, from, 8192);
                out.flush();
                // Waits at most 10 s, then sends the rest from offset from + 8192.
                pause.await(10, TimeUnit.SECONDS);
                out.write(payload, from + 8192, SIZE - from - 8192);
            } else {
                out.write(payload, from, SIZE - from);
            }
        } catch (InterruptedException ignored) {
            // the test ended
        } finally {
            // Closing a reply cut short drops the connection.
            exchange.close();
        }
    }

    /** The Range header of each request, "none" when absent. */
    private List<String> ranges() {
        // Lists the header of every request the server received, in order.
        List<String> list = new ArrayList<>();
        for (LocalServer.Request request : server.requests()) {
            String range = request.header("Range");
            list.add(range == null ? "none" : range);
        }
        return list;
    }

    private static String md5(byte[] data) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(data);
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros, which BigInteger
        // would drop, to a full 32 hex digits.
        return String.format("%032x", new java.math.BigInteger(1, digest));
    }

    private static void awaitEnd(final Recorder listener) throws InterruptedException {
        // Waits for an event other than "verifying", since that event is always followed by
        // success or error.
        awaitTrue(() -> !listener.events.isEmpty() && !"verifying".equals(listener.last()));
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // A 10-second deadline; on timeout the test fails with "timed out".
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            // Drains the main looper on each poll, so callbacks posted there reach the Recorder.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Sleeps 5 ms so the download thread can make progress between polls.
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Records every DownloadListener callback; onSuccess also keeps the file it was given.
     */
    private static class Recorder implements DownloadListener {
        final List<String> events = new ArrayList<>();
        final List<String> progress = new ArrayList<>();
        File file;

        String last() {
            return events.get(events.size() - 1);
        }

        @Override
        public void onVerifying() {
            events.add("verifying");
        }

        @Override
        public void onProgress(long total, long readed) {
            // Stored as "total/readed", matching the SIZE + "/" + SIZE checks.
            progress.add(total + "/" + readed);
        }

        @Override
        public void onExists() {
            events.add("exists");
        }

        @Override
        public void onSuccess(File cache) {
            file = cache;
            events.add("success");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void onNoSpace() {
            events.add("nospace");
        }

        @Override
        public void onError() {
            events.add("error");
        }
    }
}
