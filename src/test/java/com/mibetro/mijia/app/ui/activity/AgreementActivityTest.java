/*
 * Covers the agreement screen, reached after a sign-in and from the settings. One test denies on
 * the first start, then agrees after signing in again. The other opens the agreement through the
 * user centre and the settings, checks the page and its certificate handling, and revokes. setUp
 * starts the servers and hooks the Volley queue so the tests know which replies were handled.
 * await moves the looper clock while polling, and started picks the intent for a given screen out
 * of those the app started. Each screen is built by hand from such an intent, since Robolectric
 * records starts without running them.
 */
package com.mibetro.mijia.app.ui.activity;

import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mibetro.midrive.base.service.ServiceFactory;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The agreement: asked on the first start, and viewed or revoked from the settings. */
@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    /**
     * The name and password typed on the launcher; the sign-in server gives this name its own user
     * id, which the tests read back with getUserId.
     */
    private static final String NAME = "ann";
    private static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths of handled replies, appended by the queue's listener while the polling reads them; a
     * copy-on-write list allows reading during those appends.
     */
    private final List<String> handled = new CopyOnWriteArrayList<>();
    private HostTestSupport servers;

    @Before
    public void setUp() throws Exception {
        HostTestSupport.resetSingletons();
        servers = new HostTestSupport(folder.getRoot());
        // The paths of the requests whose replies the app has handled.
        RequestQueue queue = ReflectionHelpers.getField(ServiceFactory.getInstance(app), "requestQueue");
        // The queue is private to ServiceFactory, so it is read by reflection. Only the URL's path
        // is kept, without host or query, so the tests can count fetches by path.
        queue.<Object>addRequestFinishedListener(request -> handled.add(Uri.parse(request.getUrl()).getPath()));
    }

    @After
    public void tearDown() {
        // Null if the constructor threw, so tearDown does not add a NullPointerException on top of
        // the first failure.
        if (servers != null) {
            servers.close();
        }
    }

    @Test
    public void theFirstStartAsksBlocksBackAndSignsOutOnDenyUntilAgreed() {
        // For a user who has not agreed, the home screen starts the agreement screen; started()
        // waits for that intent.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, started(AgreementActivity.class)).setup().get();
        agreement.onBackPressed();
        // Back is swallowed on the first start: the screen stays open until the user chooses.
        assertFalse(agreement.isFinishing());

        // Deny signs out: the profile is dropped and every screen closes.
        agreement.findViewById(R.id.deny).performClick();
        // Both the agreement and the home screen under it must finish; await moves the looper
        // until they do.
        await(() -> agreement.isFinishing() && home.isFinishing());
        assertNull(UserSession.getInstance(app).loadProfile());

        // Signed in again, the user is asked again; agreeing reports the config's version.
        MainActivity homeAgain = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        AgreementActivity again = Robolectric.buildActivity(AgreementActivity.class, started(AgreementActivity.class)).setup().get();
        again.findViewById(R.id.agree).performClick();
        await(again::isFinishing);
        assertFalse(homeAgain.isFinishing());
        // Read from the server under the id the sign-in server gave NAME.
        assertEquals(1, servers.cloud.getAgreement(servers.signIn.getUserId(NAME)));

        // The next start goes home without asking.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        // Three handled agreement fetches, one per home screen built in this test, so this start's
        // decision is made before its started intents are read.
        await(() -> Collections.frequency(handled, "/api/agreement/get") == 3);
        // Drains every intent the app started, in order; none may open the agreement.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(intent.toString(), AgreementActivity.class.getName().equals(intent.getComponent().getClassName()));
        }
    }

    @Test
    public void fromTheSettingsItIsViewedAndRevoked() {
        // The id exists only once the sign-in server has made it, so the agreement is set after
        // sign-in and before home is built, and home does not ask.
        Intent toHome = signIn();
        String userId = servers.signIn.getUserId(NAME);
        servers.cloud.setAgreement(userId, 1);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, toHome).setup().get();
        // Home's title-bar return button opens the user centre; each following screen is built
        // from the intent the one before it started.
        home.findViewById(R.id.title_bar_return).performClick();
        UserCenterActivity userCenter = Robolectric.buildActivity(UserCenterActivity.class, started(UserCenterActivity.class)).setup().get();
        userCenter.findViewById(R.id.setting_container).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup().get();
        ((RecyclerView) settings.findViewById(R.id.list)).getChildAt(2).performClick();

        // Viewing: the config's page, without the buttons of the first start.
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, started(AgreementActivity.class)).setup().get();
        WebView page = agreement.findViewById(R.id.web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page comes from the config on the cloud server, with the app's locale as the query.
        assertTrue(url, url.startsWith(servers.cloud.getUrl() + "/h5/user-agreement.html?locale="));
        // The hidden button container marks the viewing mode, as against the first start's choice.
        assertEquals(View.GONE, agreement.findViewById(R.id.btn_container).getVisibility());
        // A page whose certificate fails stays unloaded, even when the user confirms the warning.
        List<String> answers = new CopyOnWriteArrayList<>();
        // The web view client is called directly with an untrusted-certificate error and a handler
        // that records which of its methods the client calls.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets anything the click posted run before the answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only cancel was called; proceed was not, even after the confirm.
        assertEquals(Collections.singletonList("cancel"), answers);
        // The page has loaded (Robolectric's web view loads nothing itself).
        shadowOf(page).getWebViewClient().onPageFinished(page, url);

        // Revoking asks, reports version 0 and signs out.
        agreement.findViewById(R.id.title_bar_next).performClick();
        // The revoke confirmation uses its own layout, so its views are found through the window's
        // decor view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(app.getString(R.string.agreement_and_privacy_deny), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The right button confirms the revoke.
        dialog.findViewById(R.id.btn_right).performClick();
        await(() -> agreement.isFinishing() && settings.isFinishing() && userCenter.isFinishing() && home.isFinishing());
        // Version 0 on the server marks the agreement as revoked.
        assertEquals(0, servers.cloud.getAgreement(userId));
        assertNull(UserSession.getInstance(app).loadProfile());
    }

    /**
     * Waits as the app runs: the main looper's clock goes on 100 ms a turn, so the requests held
     * until the config is loaded go out.
     */
    private static void await(BooleanSupplier condition) {
        // Each poll moves the clock 100 ms before testing the condition, so waitFor's own polling
        // drives the app forward.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Signs in on the launcher as a new user would; returns the intent to the home screen. */
    private Intent signIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(NAME);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in).performClick();
        // The home intent follows the sign-in replies; started() passes over any intents that come
        // before it.
        return started(MainActivity.class);
    }

    /** Waits for the app to start the screen, passing over the other screens it started. */
    private Intent started(Class<?> screen) {
        // A one-element array, because the lambda cannot assign a local variable; the found intent
        // is stored here.
        Intent[] found = new Intent[1];
        await(() -> {
            // getNextStartedActivity removes the intent from the queue, so intents for other
            // screens are dropped and no later call can find them.
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Intents without a component are passed over as well.
            if (intent != null && intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
