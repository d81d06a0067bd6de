/*
 * Drives a signed-in user from the launcher through the home screen and the user centre into the
 * settings. It checks where each settings row leads, the about screen's agreement page and the
 * logout flow. setUp saves a profile whose token comes from the sign-in server, and marks that
 * user's agreement on the cloud server, so the launcher goes straight on. Every activity here is
 * built from an intent the app itself started. started() finds that intent by calling await(),
 * which moves the main looper's clock until the intent turns up.
 */
package com.mibetro.mijia.app.ui.activity;

import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.activity.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The settings, reached from the launcher through the home screen and the user centre. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Used both as the account's user name at sign-in and as the nickname saved in the profile.
     */
    private static final String NAME = "ann";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HostTestSupport servers;

    @Before
    public void setUp() throws Exception {
        // Cleared before the servers and the profile are set up, so singletons reached in this
        // test are built on this test's application.
        HostTestSupport.resetSingletons();
        servers = new HostTestSupport(folder.getRoot());
        // The profile a sign-in saved, of a user who has agreed.
        XiaomiUserProfile profile = new XiaomiUserProfile();
        profile.setToken(servers.signIn.signIn("2000000001", NAME, "secret"));
        profile.setUserId(servers.signIn.getUserId(NAME));
        profile.setMiliaoNick(NAME);
        UserSession.getInstance(app).saveProfile(profile);
        // Keyed by the same user id the profile holds, so the home screen finds the agreement
        // already given.
        servers.cloud.setAgreement(profile.getUserId(), 1);
    }

    @After
    public void tearDown() {
        // JUnit runs tearDown even when setUp threw before servers was assigned; the null check
        // covers that case.
        if (servers != null) {
            servers.close();
        }
    }

    @Test
    public void theRowsOpenTheirScreensAndLogoutAsksThenClosesEveryScreenForTheSignIn() {
        // With a profile already saved, the launcher starts the home screen, and the next
        // started() call picks up that intent.
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        // The home screen's return button opens the user centre, whose intent the next line waits
        // for.
        home.findViewById(R.id.title_bar_return).performClick();
        UserCenterActivity userCenter = Robolectric.buildActivity(UserCenterActivity.class, started(UserCenterActivity.class)).setup().get();
        userCenter.findViewById(R.id.setting_container).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup().get();

        RecyclerView rows = settings.findViewById(R.id.list);
        // Row 0 shows the app's version; rows 1 to 4 are clicked in order below.
        assertEquals("V1.0.0", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());
        // The app update: the store's page of the app.
        rows.getChildAt(1).performClick();
        // The store intent is taken straight off the app's queue without waiting, so the row's
        // click must start it at once.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        rows.getChildAt(2).performClick();
        // started() has already dropped the store intent, so this finds the agreement opened from
        // the settings row and checks its "agree" extra.
        assertTrue(started(AgreementActivity.class).getBooleanExtra("agree", false));
        rows.getChildAt(3).performClick();
        started(FeedBackActivity.class);
        rows.getChildAt(4).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
        assertEquals("Version 1.0.0 (INTL)", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        // About's agreement row shows the config's page, as the settings row does: without the buttons.
        about.findViewById(R.id.agreement_container).performClick();
        // Built from the second AgreementActivity intent, the one the about screen started.
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, started(AgreementActivity.class)).setup().get();
        String url = shadowOf((WebView) agreement.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(servers.cloud.getUrl() + "/h5/user-agreement.html?locale="));
        assertEquals(View.GONE, agreement.findViewById(R.id.btn_container).getVisibility());
        // Closed here so that at logout only settings, the user centre and home are open: the
        // three screens the await below checks.
        agreement.finish();
        about.finish();

        // Logout asks first, then signs out, closes every screen and opens the sign-in.
        settings.findViewById(R.id.logout).performClick();
        // The confirmation is a dialog, and its message and buttons are found through its window's
        // decor view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(app.getString(R.string.setting_logout_confirm), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The right button confirms; only after this is the sign-in screen started and the session
        // cleared.
        dialog.findViewById(R.id.btn_right).performClick();
        Intent signIn = started(LoginActivity.class);
        // The screens close asynchronously, so the clock has to move until all three report
        // finishing.
        await(() -> settings.isFinishing() && userCenter.isFinishing() && home.isFinishing());
        assertNull(UserSession.getInstance(app).loadProfile());
        // The profile is already gone, so this launcher stays open and shows its sign-in button
        // instead of going on to home.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in).getVisibility());
    }

    /**
     * Waits as the app runs: the main looper's clock goes on 100 ms a turn, so the requests held
     * until the config is loaded go out.
     */
    private static void await(BooleanSupplier condition) {
        // Each poll moves the clock 100 ms and runs what falls due, then checks. waitFor stops the
        // loop with a failure after 10 s of real time.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Waits for the app to start the screen, passing over the other screens it started. */
    private Intent started(Class<?> screen) {
        // A one-element array because the lambda can capture only effectively final locals but
        // must hand the intent out.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each poll removes one intent from the app's queue. Intents for other screens, or
            // without a component, are dropped, so a later call never sees them.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        // Never null here, because await fails on its timeout before returning without a match.
        return found[0];
    }
}
