/*
 * Signs in through the launcher against the sign-in and cloud servers. A new user reaches the home
 * screen, and the saved profile lets the next launch skip the form without a second token request.
 * A wrong password shows the server's message and saves nothing. A session the cloud has ended
 * sends the user from the home screen back to sign-in, with a toast and an emptied session. setUp
 * clears each singleton's static field by reflection, and each test opens HostTestSupport in
 * try-with-resources so the servers close even when an assertion fails.
 */
package com.mibetro.mijia.app.ui.activity.login;

import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.base.service.VolleyHttpRequester;
import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.util.ToastUtil;
import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.service.AppConfigManager;
import com.mibetro.mijia.app.service.DatabaseManager;
import com.mibetro.mijia.app.service.DatabaseService;
import com.mibetro.mijia.app.service.OtaManager;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.activity.MainActivity;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.service.DeviceDbService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Sign-in, from the launcher, against the sign-in and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Process singletons: each test gets them on its own application.
        for (Class<?> type : new Class<?>[]{AppConfigManager.class, UserSession.class, DatabaseManager.class,
                DatabaseService.class, OtaManager.class, VolleyHttpRequester.class, ActivityTracker.class, DeviceDbService.class}) {
            // Each listed class keeps its singleton in a static field named "instance". Setting it
            // to null stops objects built on an earlier test's application from carrying over.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // These two keep their statics under other names, so they are cleared one by one.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
    }

    @Test
    public void aNewUserSignsInReachesTheHomeScreenAndIsNotAskedAgain() throws Exception {
        try (HostTestSupport servers = new HostTestSupport(folder.getRoot())) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            signIn(login, "driver", "secret");
            // The launcher finishes itself once it has started the home screen.
            waitFor(login::isFinishing);

            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            XiaomiUserProfile profile = UserSession.getInstance(app).loadProfile();
            // The saved profile holds the user id the sign-in server assigned, and the user name
            // as the nickname.
            assertEquals(servers.signIn.getUserId("driver"), profile.getUserId());
            assertEquals("driver", profile.getMiliaoNick());

            // The next start goes straight on to the home screen.
            LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // With a profile saved, the launcher finishes during setup and starts the home screen.
            assertTrue(next.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
            // Exactly one token request is recorded across both launches, so the second launch
            // reused the saved profile.
            assertEquals(1, servers.signIn.getRequests().stream().filter("POST /oauth/token"::equals).count());
        }
    }

    @Test
    public void aRefusedSignInShowsItsMessageAndAnExpiredSessionSendsTheUserBack() throws Exception {
        try (HostTestSupport servers = new HostTestSupport(folder.getRoot())) {
            // A user already registered with the service, under the app's client id (XIAOMI_APPID less its first letter).
            servers.signIn.signIn("2000000001", "driver", "secret");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            signIn(login, "driver", "wrong");
            TextView error = login.findViewById(R.id.sign_in_error);
            // The message appears only after the server's reply is handled on the main looper.
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals("Wrong user name or password", error.getText().toString());
            assertFalse(login.isFinishing());
            // A refused sign-in saves no profile.
            assertNull(UserSession.getInstance(app).loadProfile());

            // The cloud has ended the account's session: the home screen's first call is refused.
            servers.cloud.expireSession(servers.signIn.getUserId("driver"));
            // The same launcher, still open after the refusal, now signs in with the right
            // password.
            signIn(login, "driver", "secret");
            waitFor(login::isFinishing);
            MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            // Its request waits for the config fetch: the main looper's clock has to move.
            advanceUntil(home::isFinishing);
            assertNull(UserSession.getInstance(app).loadProfile());
            assertEquals(app.getString(R.string.login_expired), ShadowToast.getTextOfLatestToast());
            // The app-level queue holds the sign-in intent started when the home screen was
            // refused.
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
            // The session is empty, so this launcher stays and shows its form rather than going
            // on.
            assertFalse(again.isFinishing());
            assertTrue(again.findViewById(R.id.sign_in).isShown());
        }
    }

    /** Runs the main looper, its clock moving on, until the condition holds (at most 10 s of real time). */
    private static void advanceUntil(BooleanSupplier condition) {
        // Gives up after 10 000 ms of real time. Each turn moves the clock 50 ms, and yielding
        // lets the server threads run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.yield();
        }
    }

    /**
     * Only fills the two fields and clicks; callers wait for the outcome themselves.
     */
    private static void signIn(LoginActivity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.user_name)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
    }
}
