/*
 * Signs a new user in through the launcher, then opens the user centre from the home screen. It
 * checks that the centre shows the name and id, loads the avatar, and picks up a nickname changed
 * at the sign-in server and saves it to the session. It also checks that the device and settings
 * rows start their screens. openUserCentre's intent is used to build the centre twice, so the
 * second build fetches the profile again. advanceUntil moves the main looper's clock because the
 * centre's requests wait on the config.
 */
package com.mibetro.mijia.app.ui.activity;

import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.R;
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

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The user centre, opened from the home screen by a user who signed in at the launcher. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {
    /**
     * Serves as the sign-in name and as the name the centre is expected to show.
     */
    private static final String USER = "driver@example.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HostTestSupport servers;

    @Before
    public void setUp() throws Exception {
        // Cleared before the servers start, so singletons here belong to this test's application.
        HostTestSupport.resetSingletons();
        servers = new HostTestSupport(folder.getRoot());
    }

    @After
    public void tearDown() {
        servers.close();
    }

    @Test
    public void showsTheProfileRefreshedFromTheSignInServiceAndLinksToTheDevicesAndSettings() throws Exception {
        Intent toUserCentre = openUserCentre();
        // The id the sign-in server holds for USER; the centre must show the same id before and
        // after the refresh.
        String userId = servers.signIn.getUserId(USER);
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class, toUserCentre).setup().get();
        // Checked straight after setup, before the clock moves, so these values come without
        // waiting on any request.
        assertEquals(USER, text(centre, R.id.name));
        assertEquals(userId, text(centre, R.id.userid));
        // The account's picture, from the profile's address at the sign-in service.
        ImageView avatar = centre.findViewById(R.id.user_avatar);
        // The picture arrives only once its request completes with the clock moving; a
        // BitmapDrawable marks it loaded.
        advanceUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);

        // The account's nickname changes at the sign-in service: opened again, the centre shows
        // and keeps the new one.
        servers.signIn.setNickname(USER, "Night Driver");
        UserCenterActivity again = Robolectric.buildActivity(UserCenterActivity.class, toUserCentre).setup().get();
        // The new name appears only after the refresh request completes, so the loop polls for it.
        advanceUntil(() -> "Night Driver".equals(text(again, R.id.name)));
        assertEquals(userId, text(again, R.id.userid));
        // The refreshed nickname is written back to the saved profile, not only shown.
        assertEquals("Night Driver", UserSession.getInstance(app).loadProfile().getMiliaoNick());

        again.findViewById(R.id.device_container).performClick();
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.setting_container).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** From the launcher: a new user signs in, reaches the home screen and taps its user button. */
    private Intent openUserCentre() {
        // No profile is saved yet, so the launcher stays and shows its sign-in form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.sign_in).performClick();
        // Peeks without taking the intent, so getNextStartedActivity below still gets the home
        // screen's intent.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Agreed before, so the home screen does not ask.
        servers.cloud.setAgreement(servers.signIn.getUserId(USER), 1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();
        // The return button's id lives in the base module's R, not the app's.
        home.findViewById(com.mibetro.midrive.base.R.id.title_bar_return).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static String text(UserCenterActivity centre, int id) {
        return ((TextView) centre.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds (at most 10 s of real
     * time): the app's API requests wait on the config in steps of the clock.
     */
    private static void advanceUntil(BooleanSupplier condition) {
        // A 10 000 ms real-time deadline. Each turn moves the clock 50 ms, and yielding lets the
        // server threads answer.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.yield();
        }
    }
}
