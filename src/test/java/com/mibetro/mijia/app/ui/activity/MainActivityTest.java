/*
 * Tests the home screen under Robolectric with sign-in and cloud servers from HostTestSupport,
 * created fresh for each test and closed after it. signIn walks the login screen to get the Intent
 * that opens home. It also records the server's user id in userId, which bindDevice and
 * assertGuideStarted then use, so signIn must run first in each test. The first test checks the
 * device cards, the links into the plug-in and the guide web pages. The second drives
 * pull-to-refresh, the offline banner and the double back press by stepping the paused main looper
 * and its clock a millisecond at a time.
 */
package com.mibetro.mijia.app.ui.activity;

import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static com.ralledor.cardvr.DeviceTestSupport.joinWifi;
import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.ui.activity.login.LoginActivity;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.ui.activity.guide.StepOneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import in.srain.cube.views.ptr.PtrFrameLayout;

/** The home screen, reached from the launcher by a user who signs in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The sign-in name typed into the login form; the server maps it to a separate user id kept in
     * userId.
     */
    private static final String USER = "driver@example.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and closed in tearDown, so every test gets fresh servers even when an
     * assertion fails.
     */
    private HostTestSupport servers;
    /**
     * Set by signIn from the sign-in server; null until then.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        // Resets shared app state before this test's servers start.
        HostTestSupport.resetSingletons();
        servers = new HostTestSupport(folder.getRoot());
    }

    @After
    public void tearDown() {
        servers.close();
    }

    @Test
    public void theCardsComeFromThePlugInAndOpenItsGuideTheDeviceAndTheGuidePages() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signIn()).setup();
        MainActivity home = controller.get();
        ViewPager cards = home.findViewById(R.id.devices);

        // No devices yet: the one add card, and it and the title's "+" open the plug-in's guide.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cards.getAdapter().getCount());
        // The page indicator stays hidden while there is only one card.
        assertEquals(View.GONE, home.findViewById(R.id.circlePage).getVisibility());
        cards.getChildAt(0).performClick();
        assertGuideStarted();
        home.findViewById(com.mibetro.midrive.base.R.id.title_bar_more).performClick();
        assertGuideStarted();

        // Two devices bound as the plug-in's bind screen stores them: two cards and the indicator.
        bindDevice(SSID, BSSID, "midrv1-1a1b");
        bindDevice("midr-cardvr-v1-0C2D", "aa:bb:cc:00:2c:2d", "midrv1-2c2d");
        // pause then resume makes the home screen read the stored devices again, so the cards show
        // the two new ones.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // With two devices the count is exactly 2, so no separate add card is counted.
        assertEquals(2, cards.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.circlePage).getVisibility());
        card(cards, "midrv1-2c2d").performClick();
        // The plug-in's device screen is started through the application, and the card passes the
        // device's MAC as the bssid extra.
        Intent device = shadowOf(app).getNextStartedActivity();
        assertEquals(com.ralledor.cardvr.ui.activity.MainActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("aa:bb:cc:00:2c:2d", device.getStringExtra("bssid"));

        // The guide buttons open the config's pages in the web screen.
        int[] buttons = {R.id.action1, R.id.action2, R.id.action3, R.id.action4};
        String[] pages = {"using-skills", "install-guide", "instruction", "faq"};
        int[] titles = {R.string.home_use_guide, R.string.home_install_guide, R.string.home_manual, R.string.home_FAQ};
        Intent page = null;
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            page = shadowOf(home).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            // Each URL is the cloud server's base URL, /h5/, the page name and .html.
            assertEquals(servers.cloud.getUrl() + "/h5/" + pages[i] + ".html", page.getStringExtra("url"));
            assertEquals(app.getString(titles[i]), page.getStringExtra("title"));
        }
        // page holds the last Intent, the FAQ one, when the loop ends.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView webView = web.findViewById(com.mibetro.midrive.base.R.id.web_view);
        // The web screen appends a locale query to the URL it was given; only the prefix is
        // checked, because the locale value depends on the runtime.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(servers.cloud.getUrl() + "/h5/faq.html?locale="));
        assertEquals(app.getString(R.string.home_FAQ),
                ((TextView) web.findViewById(com.mibetro.midrive.base.R.id.title_bar_title)).getText().toString());
    }

    @Test
    public void pullToRefreshSyncsTheBannerShowsOffTheInternetAndBackTwiceExits() throws Exception {
        Intent toHome = signIn();
        // The start-up sync is over (the user had no devices then), and then a device is bound
        // for which the cloud has newer firmware.
        advanceUntil(() -> otaChecks() == 1);
        bindDevice(SSID, BSSID, "midrv1-1a1b");
        servers.cloud.publishFirmware("2.0.0", new byte[]{1, 2, 3}, "Fixes");
        // Built only now, after binding and publishing, so the banner and badge start hidden.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, toHome).setup().get();
        View banner = home.findViewById(R.id.error_container);
        View firmwareBadge = home.findViewById(R.id.firmware_update_notify);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, firmwareBadge.getVisibility());

        // A pull checks the app's and the device's firmware, shows what it found, and the
        // header closes.
        PtrFrameLayout refresh = home.findViewById(R.id.content_container);
        // The content's top before the pull; the header has closed once the content is back there.
        int top = refresh.getContentView().getTop();
        pull(refresh);
        // Refreshing has already begun at release, before any looper step.
        assertTrue(refresh.isRefreshing());
        advanceUntil(() -> firmwareBadge.getVisibility() == View.VISIBLE && !refresh.isRefreshing()
                && refresh.getContentView().getTop() == top);
        // The start-up check plus the two the pull made: 1 + 2 = 3.
        assertEquals(3, otaChecks());

        // The banner shows without a network, and on the dashcam's Wi-Fi, which has no internet.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network before the change, kept so it can be restored.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        // null means no active network at all.
        setNetwork(connectivity, null);
        assertEquals(View.VISIBLE, banner.getVisibility());
        setNetwork(connectivity, mobile);
        assertEquals(View.GONE, banner.getVisibility());
        joinWifi(app, SSID, BSSID);
        // 1100 ms covers the one-second delay after the broadcast that joining the network sends.
        advance(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Back once warns, back again exits.
        home.onBackPressed();
        // The first back press only shows a toast; the activity stays.
        assertFalse(home.isFinishing());
        assertEquals(app.getString(R.string.app_exit_toast), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(com.mibetro.midrive.base.R.id.message)).getText().toString());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** The launcher: a new user signs in through the stand-in; the Intent it starts the home screen with. */
    private Intent signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.sign_in).performClick();
        // peek leaves the Intent in the queue so it can still be taken at the end; waitFor polls
        // until sign-in has been answered.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The id the sign-in server gave the typed name, needed for binding devices and for the
        // agreement.
        userId = servers.signIn.getUserId(USER);
        // Agreed before, so the home screen does not ask.
        servers.cloud.setAgreement(userId, 1);
        return shadowOf(login).getNextStartedActivity();
    }

    private void bindDevice(String ssid, String mac, String name) {
        DBDevice device = new DBDevice();
        device.setSsid(ssid);
        device.setMac(mac);
        device.setName(name);
        device.setModel("midrv1");
        device.setFWversion("1.0.0");
        // Stored with model midrv1 and firmware 1.0.0, older than the 2.0.0 the second test
        // publishes.
        DeviceDbService.getInstance(app).bindDevice(userId, device);
    }

    private void assertGuideStarted() {
        // Takes the Intent from the application's queue, so each call consumes one started
        // activity; the guide must receive the signed-in user's id.
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(StepOneActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(userId, guide.getStringExtra("userId"));
    }

    private static View card(ViewPager cards, String name) {
        // Searches the ViewPager's attached pages only; a missing name fails the test and names
        // the card.
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView nameView = cards.getChildAt(i).findViewById(R.id.name);
            if (name.equals(nameView.getText().toString())) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + name);
    }

    /** The finger drags the content down from its top and lets go. */
    private static void pull(View view) {
        // All events share one timestamp; the clock is not moved during the gesture.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Moves in 20 px steps from y 120 to 900, 40 moves, an 800 px drag below the 100 px down
        // point.
        for (int y = 120; y <= 900; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    /** The phone's network changes; the home screen checks it a second after the broadcast. */
    private void setNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        // The shadow only changes what getActiveNetworkInfo returns; the broadcast is what tells
        // the home screen.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 1100 ms is past the one-second delay, so the check has run when the caller asserts.
        advance(Duration.ofMillis(1100));
    }

    /**
     * Runs the main looper task by task, its clock moving on a millisecond between tasks, until the
     * condition holds (at most 10 s of real time): the app's API requests wait on the config in steps
     * of the clock, and the refresh header's scroller re-posts itself until its time is up.
     */
    private static void advanceUntil(BooleanSupplier condition) {
        // The deadline uses wall time, since the loop moves the shadow clock itself.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            step();
        }
    }

    /** The same for a stretch of the main looper's time. */
    private static void advance(Duration time) {
        // At 1 ms per step, 1100 ms of looper time takes 1100 steps, whether tasks run or not.
        long end = SystemClock.uptimeMillis() + time.toMillis();
        while (SystemClock.uptimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        // The cast throws ClassCastException unless the main looper runs in paused mode.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // The clock moves before each task so delayed tasks and the scroller's frames become due
        // one millisecond at a time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        if (!looper.isIdle()) {
            looper.runOneTask();
        } else {
            // Nothing queued: the HTTP threads get a chance to post their replies.
            Thread.yield();
        }
    }

    /** The firmware checks the cloud has answered, the app's and the devices'. */
    private int otaChecks() {
        // Counts exact matches only, so requests to any other path are not counted.
        return (int) servers.cloud.getRequests().stream().filter("POST /api/ota"::equals).count();
    }
}
