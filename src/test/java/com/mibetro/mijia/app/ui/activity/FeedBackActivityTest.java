/*
 * Walks the feedback flow under Robolectric: setUp saves a signed-in profile, and the test opens
 * settings and follows the feedback row to FeedBackActivity. It submits through commit, then reads
 * what the CloudServer received. The empty-field checks and the character counter come first, and
 * getRequests proves that nothing was sent until both fields were filled. commit moves the shadow
 * clock past the previous toast before each click, so every refusal shows its own toast.
 * advanceUntil lets the looper and the server's threads run until the screen finishes.
 */
package com.mibetro.mijia.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.activity.login.LoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Feedback, from the settings screen, against the cloud stand-in. The toasts are timed with the
 * clock, so their package is instrumented to read Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mibetro.midrive.base.ui.view")
public class FeedBackActivityTest {
    /**
     * Saved as the profile's user id and expected back as the xiaomiId field of the feedback.
     */
    private static final String USER = "1000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resets shared state before the profile is saved, so the session holds only this test's
        // profile.
        HostTestSupport.resetSingletons();
        // Signed in, as the login screen saves the profile.
        XiaomiUserProfile profile = new XiaomiUserProfile();
        profile.setUserId(USER);
        profile.setMiliaoNick("Driver");
        profile.setToken("token-1");
        UserSession.getInstance(app).saveProfile(profile);
    }

    @Test
    public void countsTheTextRefusesEmptyFieldsAndSendsTheFeedback() throws Exception {
        // The folder root serves as the server store, since this test publishes no files.
        try (HostTestSupport servers = new HostTestSupport(folder.getRoot())) {
            servers.cloud.setAgreement(USER, 1);
            // The launcher brings the app up; the user centre opens the settings.
            Robolectric.buildActivity(LoginActivity.class).setup();
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                    new Intent(app, SettingActivity.class)).setup().get();
            // The settings list fills after layout, so the row is waited for before the click; row
            // returns null until then.
            advanceUntil(() -> row(settings, app.getString(R.string.feedback)) != null);
            row(settings, app.getString(R.string.feedback)).performClick();
            Intent toFeedback = shadowOf(settings).getNextStartedActivity();
            FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, toFeedback).setup().get();
            EditText content = feedback.findViewById(R.id.feedback_content);
            EditText contact = feedback.findViewById(R.id.feedback_contact);
            TextView left = feedback.findViewById(R.id.max_size);

            // Nothing to send: each empty field is named in turn, and nothing reaches the server.
            commit(feedback);
            assertEquals(app.getString(R.string.setting_feedback_content_empty), latestToast());
            content.setText("   ");
            commit(feedback);
            assertEquals(app.getString(R.string.setting_feedback_content_empty), latestToast());
            content.setText("The clock runs late after a restart.");
            commit(feedback);
            assertEquals(app.getString(R.string.setting_feedback_contact_empty), latestToast());
            // Three commits, three toasts: commit's clock move lets each refusal show a toast of
            // its own.
            assertEquals(3, ShadowToast.shownToastCount());
            assertFalse(servers.cloud.getRequests().contains("POST /api/feedback"));

            // The counter tells how much of the 500 characters is left.
            assertEquals(app.getString(R.string.setting_feedback_content_count, "464"), left.getText().toString());
            // 500 'x' characters built from a zero-filled char array, exactly the limit, which
            // leaves 0.
            content.setText(new String(new char[500]).replace('\0', 'x'));
            assertEquals(app.getString(R.string.setting_feedback_content_count, "0"), left.getText().toString());

            content.setText("The clock runs late after a restart.\nIt is right again once the phone connects.");
            contact.setText("driver@example.com");
            commit(feedback);
            // The submitting dialog is read right after the commit, before the looper runs the
            // server's reply.
            TextView loading = ShadowDialog.getLatestDialog().findViewById(com.mibetro.midrive.base.R.id.message);
            assertEquals(app.getString(R.string.setting_feedback_submiting), loading.getText().toString());
            // The screen finishes after the server answers, which is when the success toast
            // appears.
            advanceUntil(feedback::isFinishing);
            assertEquals(app.getString(R.string.setting_feedback_success), latestToast());
            assertEquals(1, servers.cloud.getFeedback().size());
            // Each feedback is kept as a map of its fields; numbers are compared as Long values,
            // hence the L literals.
            Map<String, Object> received = servers.cloud.getFeedback().get(0);
            assertEquals("The clock runs late after a restart.\nIt is right again once the phone connects.",
                    received.get("content"));
            assertEquals("driver@example.com", received.get("contact"));
            assertEquals(USER, received.get("xiaomiId"));
            assertEquals("1.0.0", received.get("appVersion"));
            assertEquals(4001002L, received.get("channel"));
            assertEquals(3L, received.get("type"));
        }
    }

    /** The settings row with this name, once the list shows it. */
    private static View row(SettingActivity settings, String name) {
        // Searches attached rows only, so a row scrolled out of view is not found.
        RecyclerView list = settings.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares the String with the CharSequence the TextView holds, without
            // converting it.
            if (name.contentEquals(nameView.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Commit, once the previous toast is gone. */
    private static void commit(FeedBackActivity feedback) {
        // 3001 ms moves the clock just past 3 s so the toast from the previous commit counts as
        // gone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
        feedback.findViewById(R.id.btn_commit).performClick();
        // idle runs everything posted for the current clock time, so the toast or dialog from the
        // click exists before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestToast() {
        // Reads the message view in the toast's custom layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.mibetro.midrive.base.R.id.message))
                .getText().toString();
    }

    /** Runs the main looper, its clock moving on, until the condition holds (at most 20 s of real time). */
    private static void advanceUntil(BooleanSupplier condition) {
        Instant deadline = Instant.now().plusSeconds(20);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", Instant.now().isBefore(deadline));
            // idleFor moves the clock 100 ms and runs what became due; yield then gives the
            // server's and the app's other threads a turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.yield();
        }
    }
}
