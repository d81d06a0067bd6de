/*
 * Exercises the HTTP requester against a LocalServer that setUp starts fresh for each test. It
 * covers query and form parameters, error codes, the retry policy and backup host, holding API
 * requests while a listener is checked, cancelling by tag, binding images to reused views, and the
 * image disk cache limit. Each test queues requests through services from ServiceFactory, then
 * runs Robolectric's paused main looper through await or awaitBitmap until the callbacks land.
 * Finally it checks both the Reply records and the requests the server logged. tearDown clears the
 * listener and host pair on the VolleyHttpRequester from ServiceFactory.getInstance, so one test's
 * hold or backup host cannot carry into the next.
 */
package com.mibetro.midrive.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.mibetro.midrive.LocalServer;
import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.service.settings.Configurable;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The helpers cast the main looper's shadow to ShadowPausedLooper, so these tests depend on
 * Robolectric's paused looper mode, where posted work runs only when a test idles or polls the
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public class VolleyHttpRequesterTest {

    /** The transformer a request family hands to the requester: records what reaches it. */
    private static class Reply implements Configurable<Object> {
        /**
         * Returned from getTag; the cancel test gives two replies the tag "Screen" and later
         * cancels by that tag, while null-tagged replies are untouched.
         */
        private final String tag;
        Object value;
        int errorCode;
        String errorMessage;
        /**
         * Counts onResponse and onError together, so await can wait for either outcome and then
         * demand exactly one delivery.
         */
        int calls;

        Reply(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public void onResponse(Object value) {
            this.value = value;
            calls++;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            calls++;
        }

        @Override
        public void setPaused(boolean paused) {
        }
    }

    private Context context;
    private LocalServer server;
    private HttpRequester http;
    private String deadHost;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        http = ServiceFactory.getHttpRequester(context);
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try, so nothing
        // listens there and every request to deadHost fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadHost = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        VolleyHttpRequester requester = ServiceFactory.getInstance(context);
        requester.setListener(null);
        requester.updateHosts(null, null);
        server.close();
    }

    @Test
    public void getJsonPostAndFormPostReachTheServerAndRepliesComeAsJsonOrText() throws Exception {
        server.reply("/api", 200, "application/json", "{\"result\":0,\"data\":\"ok\"}");
        server.reply("/device", 200, "text/plain", "0\nOK\n");

        Reply got = new Reply(null);
        // The parameter is appended to the GET query after the URL's own: the server logs
        // "/api?v=1&uid=7".
        http.addParam("uid", "7");
        http.get(server.url("/api?v=1"), got, false, false);
        Reply posted = new Reply(null);
        http.post(server.url("/api"), "{\"ts\":\"1\"}", posted);
        Reply form = new Reply(null);
        // The assertion on the form body expects exactly ts=1 and extra=e, so the uid added before
        // the GET does not reach this POST.
        http.addParam("extra", "e");
        http.postForm(server.url("/api"), Collections.singletonMap("ts", "1"), form);
        Reply device = new Reply(null);
        // A text/plain reply to sendRequest is delivered to onResponse as the raw String, line
        // breaks included.
        http.sendRequest(server.url("/device?custom=1&cmd=3016"), device, false, false, false);
        // All four requests are queued before the looper runs; await then drives it until each
        // reply has had its one call.
        await(got, posted, form, device);

        assertEquals("ok", ((JSONObject) got.value).getString("data"));
        assertEquals("ok", ((JSONObject) posted.value).getString("data"));
        assertEquals("ok", ((JSONObject) form.value).getString("data"));
        assertEquals("0\nOK\n", device.value);

        // A null content type skips the header check, so this picks the single GET among the
        // logged /api requests.
        LocalServer.Request getRequest = only(server.requests("/api"), "GET", null);
        assertEquals("/api?v=1&uid=7", getRequest.uri);
        LocalServer.Request json = only(server.requests("/api"), "POST", "application/json");
        assertEquals("application/json; charset=utf-8", json.header("Content-Type"));
        assertEquals("{\"ts\":\"1\"}", json.body);
        LocalServer.Request fields = only(server.requests("/api"), "POST", "application/x-www-form-urlencoded");
        // The fields are compared as sets because the test does not fix their order in the body.
        assertEquals(new HashSet<>(Arrays.asList("ts=1", "extra=e")), new HashSet<>(Arrays.asList(fields.body.split("&"))));
        assertEquals("/device?custom=1&cmd=3016", server.requests("/device").get(0).uri);
    }

    @Test
    public void unreachableServerErrorStatusAndNonJsonReplyReachOnError() {
        server.reply("/broken", 500, "text/plain", "oops");
        server.reply("/page", 200, "text/html", "<html></html>");

        Reply unreachable = new Reply(null);
        // A refused connection ends in onError with -1 and the app's net_error string as message.
        http.get(deadHost + "/api", unreachable, false, false);
        Reply status = new Reply(null);
        // The HTTP status itself becomes the error code, and onResponse is never called.
        http.sendRequest(server.url("/broken"), status, false, false, false);
        Reply notJson = new Reply(null);
        // A 200 reply that is HTML rather than JSON still ends in onError, with code -4.
        http.get(server.url("/page"), notJson, false, false);
        await(unreachable, status, notJson);

        assertEquals(-1, unreachable.errorCode);
        assertEquals(context.getString(R.string.net_error), unreachable.errorMessage);
        assertEquals(500, status.errorCode);
        assertNull(status.value);
        assertEquals(-4, notJson.errorCode);
    }

    @Test
    public void retryPolicyAndBackupHostGiveAFailedRequestAnotherTry() {
        AtomicInteger slowHits = new AtomicInteger();
        // The first two requests get no answer and time out; the third is answered.
        server.handle("/slow", (request, exchange) -> {
            if (slowHits.incrementAndGet() > 2) {
                LocalServer.send(exchange, 200, "text/plain", "0\nOK\n");
            }
        });
        server.reply("/api", 200, "application/json", "{\"result\":0}");
        // deadHost is the first host and the local server the second; requests aimed at deadHost
        // can then be tried again on the server.
        ServiceFactory.getInstance(context).updateHosts(deadHost, server.url(""));

        Reply retried = new Reply(null);
        // Volley's DefaultRetryPolicy adds timeout times multiplier after each failure, so the
        // three tries wait 500, 1000 and 2000 ms. Two retries plus the first try make the three
        // hits counted below, and the third is answered.
        http.requestWithRetry(server.url("/slow"), retried, false, false, false, new DefaultRetryPolicy(500, 2, 1f));
        Reply insured = new Reply(null);
        // Only this POST reaches the backup: the GET to the same dead host still ends in -1, and
        // the server logs one /api request, a POST.
        http.post(deadHost + "/api", "{}", insured);
        Reply uninsured = new Reply(null);
        http.get(deadHost + "/api?n=2", uninsured, false, false);
        await(retried, insured, uninsured);

        assertEquals("0\nOK\n", retried.value);
        assertEquals(3, slowHits.get());
        assertTrue(insured.value instanceof JSONObject);
        assertEquals(-1, uninsured.errorCode);
        List<LocalServer.Request> backup = server.requests("/api");
        assertEquals(1, backup.size());
        assertEquals("POST", backup.get(0).method);
    }

    @Test
    public void checkedListenerHoldsApiRequestsAndCancelByTagDropsReplies() throws Exception {
        // Lets the test wait on the server side until the public request has been answered, before
        // anything is delivered on the main looper.
        CountDownLatch answered = new CountDownLatch(1);
        server.handle("/api", (request, exchange) -> {
            LocalServer.send(exchange, 200, "application/json", "{\"result\":0}");
            answered.countDown();
        });
        server.reply("/device", 200, "text/plain", "0\nOK\n");
        AtomicBoolean busy = new AtomicBoolean(true);
        // While busy is true the listener reports checked, which holds non-public API requests.
        ServiceFactory.getInstance(context).setListener(busy::get);

        // API requests wait while the listener is checked; public and device requests go at once.
        Reply held = new Reply(null);
        http.get(server.url("/api?n=held"), held, false, false);
        Reply heldAndCancelled = new Reply("Screen");
        http.get(server.url("/api?n=cancelled"), heldAndCancelled, false, false);
        Reply inFlight = new Reply("Screen");
        // The third argument marks the request public, so it is sent despite the checked listener.
        http.get(server.url("/api?n=public"), inFlight, true, false);
        // Answered, but not delivered before the main looper runs: the cancel comes first.
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        // Both "Screen" replies are dropped here: inFlight was already answered but not yet
        // delivered, and heldAndCancelled is still held.
        ServiceFactory.getApiService(context).cancel("Screen");

        Reply device = new Reply(null);
        // Device requests are not held; its answer arriving proves the looper ran while API
        // requests waited.
        http.sendRequest(server.url("/device"), device, false, false, false);
        await(device);
        // Two seconds of looper time with the listener still checked: the server has still seen
        // only the public request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, server.requests("/api").size());

        busy.set(false);
        // Advances the looper so the held request is sent now that the listener reads false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(held);
        assertTrue(held.value instanceof JSONObject);
        assertEquals(0, inFlight.calls);
        assertEquals(0, heldAndCancelled.calls);
        List<LocalServer.Request> requests = server.requests("/api");
        // The cancelled held request never reaches the server: only the public request and then
        // the held one do.
        assertEquals(2, requests.size());
        assertEquals("/api?n=held", requests.get(1).uri);
    }

    @Test
    public void aRecycledImageViewKeepsTheImageOfItsLatestUri() throws Exception {
        // PNGs 3, 5 and 7 px wide, 2 px high, served at "/<width>.png"; a view's bitmap width
        // shows which URI it ended up with.
        for (int width : new int[]{3, 5, 7}) {
            BufferedImage image = new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            server.reply("/" + width + ".png", 200, "image/png", png.toByteArray());
        }
        VolleyImageManager images = ServiceFactory.getDownloadService(context);
        ImageView[] views = new ImageView[6];
        for (int i = 0; i < views.length; i++) {
            views[i] = new ImageView(context);
        }
        // Views 0-2 take full images, views 3-5 thumbnails. The 5 px image is loaded once, so a
        // view rebound to it gets it from memory while its earlier 3 px request is still out.
        images.displayImage(server.url("/5.png"), views[1]);
        images.displayThumbnail(server.url("/5.png"), views[4]);
        awaitBitmap(views[1], views[4]);
        // View 0 asks for 3 px and then 5 px; 5 px comes from memory at once while the 3 px
        // request is still out, and the late 3 px reply must not replace it.
        images.displayImage(server.url("/3.png"), views[0]);
        images.displayImage(server.url("/5.png"), views[0]);
        images.displayThumbnail(server.url("/3.png"), views[3]);
        images.displayThumbnail(server.url("/5.png"), views[3]);
        // Requested after the 3 px ones on the single network thread, so answered after them.
        images.displayImage(server.url("/7.png"), views[2]);
        images.displayThumbnail(server.url("/7.png"), views[5]);
        awaitBitmap(views[2], views[5]);

        assertEquals(5, ((BitmapDrawable) views[0].getDrawable()).getBitmap().getWidth());
        assertEquals(5, ((BitmapDrawable) views[3].getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void imageDiskCacheKeepsToItsFileCount() throws Exception {
        // Starts the image displayer afresh on this test's application.
        ReflectionHelpers.setStaticField(ImageLoaderManager.class, "instance", null);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ServiceFactory.getImageDisplayer(context);
        DiskCache cache = ImageLoader.getInstance().getDiskCache();

        // Saves 101 one-byte entries, keys 0 to 100, one more than the limit the test expects.
        for (int i = 0; i <= 100; i++) {
            assertTrue(cache.save("http://127.0.0.1/" + i + ".jpg", new ByteArrayInputStream(new byte[]{1}), null));
        }
        // The oldest file goes once the count is over 100; the cache trims on its own thread.
        long deadline = System.currentTimeMillis() + 5_000;
        // Files whose names start with "journal" are not entries and are left out of the count;
        // the loop polls for up to 5 s.
        while (cache.getDirectory().list((dir, name) -> !name.startsWith("journal")).length > 100
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Entry 0, saved first, has been evicted, while entry 100, saved last, is still on disk.
        assertNull(cache.get("http://127.0.0.1/0.jpg"));
        assertTrue(cache.get("http://127.0.0.1/100.jpg").exists());
    }

    /** Runs the main looper until every view shows a bitmap, for at most 20 seconds. */
    private static void awaitBitmap(ImageView... views) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // One 20 s deadline is shared by all views, which are waited on in order.
        long deadline = System.currentTimeMillis() + 20_000;
        for (ImageView view : views) {
            while (!(view.getDrawable() instanceof BitmapDrawable)) {
                if (System.currentTimeMillis() > deadline) {
                    fail("no image in time");
                }
                // Waits up to 50 ms for work posted from other threads before advancing the clock.
                looper.poll(50);
                // Replies reach the views in batches, 100 ms after the first of a batch.
                looper.idleFor(Duration.ofMillis(100));
            }
        }
    }

    /**
     * Returns the one request matching method and content type; it fails when there are none or
     * more than one.
     */
    private static LocalServer.Request only(List<LocalServer.Request> requests, String method, String contentType) {
        LocalServer.Request found = null;
        for (LocalServer.Request request : requests) {
            String type = request.header("Content-Type");
            // A prefix match lets "application/json; charset=utf-8" match "application/json".
            if (request.method.equals(method) && (contentType == null || (type != null && type.startsWith(contentType)))) {
                assertNull("more than one " + method + " " + contentType, found);
                found = request;
            }
        }
        if (found == null) {
            fail("no " + method + " " + contentType + " in " + requests.size() + " requests");
        }
        return found;
    }

    /** Runs the main looper until every reply got its one call, for at most 20 seconds. */
    private static void await(Reply... replies) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // One 20 s deadline is shared by all replies, which are waited on in order.
        long deadline = System.currentTimeMillis() + 20_000;
        for (Reply reply : replies) {
            while (reply.calls == 0) {
                if (System.currentTimeMillis() > deadline) {
                    fail("no reply in time");
                }
                // Waits up to 50 ms for work posted by network threads, then runs everything
                // already due without moving the clock.
                looper.poll(50);
                looper.idle();
            }
            // A reply that was called twice by the time it first showed a call fails here.
            assertEquals(1, reply.calls);
        }
    }
}
