/*
 * Drives the app's start-up through the launcher and the home screen against the local cloud
 * server, and checks what the config fetch leaves behind: the saved config, the agreement version
 * in ChannelConfig and the server time offset. It then starts the app again with a higher minimum
 * version. It checks that the forced-update dialog appears on each resume and sends the user to
 * the store. setUp resets the singletons and ChannelConfig's statics and saves a signed-in
 * profile; advanceUntil and start are the helpers that move the looper and walk from the launcher
 * to home.
 */
package com.mibetro.mijia.app.service;

import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.service.VolleyHttpRequester;
import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.util.PrefsUtil;
import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.model.AppConfigs;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.ui.activity.MainActivity;
import com.mibetro.mijia.app.ui.activity.login.LoginActivity;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.service.DeviceDbService;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The start-up work, from the launcher with a signed-in user, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigManagerTest {
    private static final String USER = "1000001";
    /**
     * One hour in milliseconds: 3,600,000, which fits in an int before it is widened to long.
     */
    private static final long HOUR = 3600 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Process singletons and the config's statics: each test gets them on its own application.
        for (Class<?> type : new Class<?>[]{AppConfigManager.class, UserSession.class, DatabaseManager.class,
                DatabaseService.class, OtaManager.class, VolleyHttpRequester.class, ActivityTracker.class, DeviceDbService.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        // Statics carry over between tests in one process, so they are reset to known values. The
        // test then expects the config to change defaultVersion from 1 to 2 and the offset from 0.
        ChannelConfig.defaultVersion = 1;
        ChannelConfig.serverTimeOffset = 0;

        // The profile exists before the launcher starts, so start() finds a signed-in user and
        // goes straight home.
        XiaomiUserProfile profile = new XiaomiUserProfile();
        profile.setUserId(USER);
        profile.setToken("token");
        UserSession.getInstance(app).saveProfile(profile);
    }

    @After
    public void tearDown() {
        // The forced update holds every API request and shows its dialog on each resume: leave
        // neither to the tests that follow in this process.
        ReflectionHelpers.setStaticField(AppConfigManager.class, "instance", null);
        ReflectionHelpers.setStaticField(VolleyHttpRequester.class, "instance", null);
        ReflectionHelpers.setStaticField(ActivityTracker.class, "instance", null);
    }

    @Test
    public void loadsTheServersConfigAndTimeThenAForcedUpdateStopsEachResumedScreen() throws Exception {
        try (HostTestSupport servers = new HostTestSupport(folder.getRoot())) {
            // Values only the server's config has, and a server clock an hour behind the phone's.
            servers.cloud.setMinVersion("0.9.0");
            // The config's agreement version and the user's recorded one are both 2, so the start
            // is not stopped by the agreement screen.
            servers.cloud.setAgreementVersion(2);
            servers.cloud.setAgreement(USER, 2);
            servers.cloud.setClockOffset(-HOUR);
            ActivityController<MainActivity> home = start();
            // The time request waits for the config fetch: the main looper's clock has to move.
            advanceUntil(() -> (Long) PrefsUtil.getValue(app, "saved.cloud.time.delta", 0L) != 0L);

            // The config is stored as JSON text under this key; parsing it back shows that the
            // server's values were saved, not defaults.
            AppConfigs saved = JSON.parseObject((String) PrefsUtil.getValue(app, "saved.cloud.config", ""), AppConfigs.class);
            assertEquals("0.9.0", saved.appVersion.minVersion);
            assertEquals(2, ChannelConfig.defaultVersion);
            // With the server an hour behind, the saved delta is phone time minus server time,
            // about +3,600,000 ms. The 10,000 ms tolerance below covers the time the request took.
            long offset = (Long) PrefsUtil.getValue(app, "saved.cloud.time.delta", 0L);
            assertEquals(HOUR, offset, 10000);
            // The in-memory offset must equal the saved one exactly, not just within the
            // tolerance.
            assertEquals(offset, ChannelConfig.serverTimeOffset);
            // The first home screen is taken down completely before the second start, so its
            // dialogs and callbacks do not mix with the second run's.
            home.pause().stop().destroy();

            // The next start: the server now asks for a newer app than this one (1.0.0).
            servers.cloud.setMinVersion("1.1.0");
            // Clearing the manager and the application's "initialized" flag makes the second start
            // run the start-up work and fetch the config again, instead of reusing the first run's
            // state.
            ReflectionHelpers.setStaticField(AppConfigManager.class, "instance", null);
            ReflectionHelpers.setField(app, "initialized", false);
            home = start();
            // Polls until the manager built for this start has compared the app's version with the
            // new minimum.
            waitFor(() -> AppConfigManager.getInstance(app).isForceUpdate());

            // The user leaves and comes back: the dialog stops the screen; "know" opens the store.
            home.pause().resume();
            // The dialog the resume just showed.
            Dialog update = ShadowDialog.getLatestDialog();
            assertTrue(update.isShowing());
            assertEquals(app.getString(R.string.app_force_update_title),
                    ((TextView) update.findViewById(com.mibetro.midrive.base.R.id.title)).getText().toString());
            // The dialog's single button both dismisses it and starts the store.
            update.findViewById(com.mibetro.midrive.base.R.id.btn_single).performClick();
            assertFalse(update.isShowing());
            // Robolectric records started activities instead of launching them; this takes the
            // store's intent off the application's queue.
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
            // The package is the Play Store app, so the market link opens there.
            assertEquals("com.android.vending", store.getPackage());

            // Back from the store, the screen is stopped again.
            home.pause().resume();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // A new dialog on each resume: the click dismissed the previous one, so the resume
            // builds and shows another.
            assertNotSame(update, ShadowDialog.getLatestDialog());
        }
    }

    /** Runs the main looper, its clock moving on, until the condition holds (at most 10 s of real time). */
    private static void advanceUntil(BooleanSupplier condition) {
        // A ten-second real-time limit, with the looper's clock moved 50 ms a turn.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.yield();
        }
    }

    /** The launcher with the saved profile, then the home screen it opens. */
    private ActivityController<MainActivity> start() {
        // setup() runs create, start and resume. Finding the saved profile, the launcher starts
        // the home screen; its intent is taken and checked before home is built from it.
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent toHome = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        // Building home from the launcher's own intent keeps any extras the launcher put on it.
        return Robolectric.buildActivity(MainActivity.class, toHome).setup();
    }
}
