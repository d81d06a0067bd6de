/*
 * Checks CustomActivity's runtime permission flow, its forwarding of permission answers to a
 * support fragment, and its runOrQueue plus the ActivityTracker listeners, all on Robolectric's
 * paused main looper. Every callback under test appends to the shared events list, so each
 * assertion checks both which callbacks ran and their order. Pending work only runs when idle()
 * drains the looper. answerPermissionRequest plays the system permission screen by replying to the
 * request intent the activity started. The @Before step clears the tracker singleton so earlier
 * tests cannot leak started activities into the counts.
 */
package com.mibetro.midrive.base.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.callback.BiCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {

    /**
     * Two empty subclasses, so tracker callbacks can tell activities apart by their simple class
     * name.
     */
    public static class First extends CustomActivity {
    }

    public static class Second extends CustomActivity {
    }

    /**
     * Stores the grant results it receives, so a test can check that an answer the activity got
     * was passed on to this fragment.
     */
    public static class AskingFragment extends Fragment {
        int[] results;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            results = grantResults;
        }
    }

    /**
     * Filled across the steps of one test and never reset between tests, since JUnit makes a new
     * instance per test.
     */
    private final List<String> events = new ArrayList<>();
    // The tracker holds its listeners weakly, so the test keeps them in fields.
    private BiCallback<CustomActivity, Boolean> foregroundListener;
    private BiCallback<CustomActivity, ActivityState> resumeListener;

    @Before
    public void newTracker() throws Exception {
        // The tracker is a process-wide singleton; activities of other tests may still count as
        // started, so each test starts from a fresh one.
        Field instance = ActivityTracker.class.getDeclaredField("instance");
        // The field is private, so reflection must open it before the null can be written.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Runs every task already due on the main looper; posted callbacks, dismissals and dialog work
     * happen only here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button in the most recent dialog, then drains the looper so the click's posted work
     * has run before the caller asserts.
     */
    private static Dialog clickInLatestDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        idle();
        return dialog;
    }

    /** Answers the pending system permission request as the permission screen does. */
    private static String[] answerPermissionRequest(CustomActivity activity, int... results) {
        // Under Robolectric, a permission request shows up as an activity started for result, with
        // the requested names in its intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The results array must line up index by index with the names, as the permission screen's
        // own reply does.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivering the reply as an activity result makes it reach onRequestPermissionsResult as
        // the request code's answer.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
        // The names come back so the caller can assert which permissions were asked for and in
        // what order.
        return names;
    }

    @Test
    public void permissionRequestExplainsAsksAndReportsTheAnswer() {
        CustomActivity activity = Robolectric.buildActivity(First.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        // Only the write permission is flagged, yet the rationale still comes first and both
        // permissions are asked for together.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);

        // A permission the system advises explaining gets the rationale dialog first; agreeing asks
        // the system for every missing permission, and granting runs the yes action.
        activity.requestPermissions(() -> events.add("yes"), () -> events.add("no"), WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        Dialog rationale = ShadowDialog.getLatestDialog();
        // The rationale names the permission group ("Storage") through a formatted string
        // resource, not the raw permission name.
        assertEquals(activity.getString(R.string.permission_rationale, "Storage"),
                ((TextView) rationale.findViewById(R.id.message)).getText().toString());
        clickInLatestDialog(R.id.btn_right);
        assertFalse(rationale.isShowing());
        // Request code 1 is the code CustomActivity uses for its own requests.
        assertEquals(1, shadowActivity.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED));
        assertEquals(Arrays.asList("yes"), events);

        // Cancelling the explanation runs the no action without asking the system.
        activity.requestPermissions(() -> events.add("yes"), () -> events.add("no"), WRITE_EXTERNAL_STORAGE);
        clickInLatestDialog(R.id.btn_left);
        // Null here means no permission intent was started after the cancel.
        assertNull(shadowActivity.getNextStartedActivityForResult());
        assertEquals(Arrays.asList("yes", "no"), events);

        // Without a rationale the system is asked at once; a denial is explained, then reported.
        activity.requestPermissions(() -> events.add("yes"), () -> events.add("no"), CAMERA);
        assertArrayEquals(new String[]{CAMERA}, answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED));
        Dialog denied = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_denied, "Camera"),
                ((TextView) denied.findViewById(R.id.message)).getText().toString());
        // After a denial the no action is held back until the denial dialog is dismissed.
        assertEquals(Arrays.asList("yes", "no"), events);
        clickInLatestDialog(R.id.btn_single);
        assertEquals(Arrays.asList("yes", "no", "no"), events);

        // Permissions already held run the yes action without any dialog or request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        activity.requestPermissions(() -> events.add("yes"), () -> events.add("no"), CAMERA);
        idle();
        // The same dialog object means no new dialog was built for a permission already granted.
        assertSame(denied, ShadowDialog.getLatestDialog());
        assertNull(shadowActivity.getNextStartedActivityForResult());
        assertEquals(Arrays.asList("yes", "no", "no", "yes"), events);
    }

    @Test
    public void permissionAnswerForAFragmentReachesTheFragment() {
        CustomActivity activity = Robolectric.buildActivity(First.class).setup().get();
        AskingFragment fragment = new AskingFragment();
        // commitNow attaches the fragment synchronously, so it can request permissions right away.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();

        // The fragment's own request code is 7; the answer must still reach the fragment and not
        // be consumed as the activity's code 1.
        fragment.requestPermissions(new String[]{CAMERA}, 7);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED}, fragment.results);
    }

    @Test
    public void actionsWaitForStartAndTrackerReportsForegroundAndResume() {
        // The Boolean is true when the app goes to the background and false when it returns to the
        // foreground.
        foregroundListener = (activity, background) ->
                events.add((background ? "background " : "foreground ") + activity.getClass().getSimpleName());
        resumeListener = (activity, state) -> events.add("resumed " + activity.getClass().getSimpleName());
        ActivityTracker tracker = ActivityTracker.getInstance();
        tracker.addForegroundListener(foregroundListener);
        // OnReume is the enum constant's name as it stands.
        tracker.addResumeListener(ActivityState.OnReume, resumeListener);
        idle();

        // Created but not started, so runOrQueue must hold the action back.
        ActivityController<First> first = Robolectric.buildActivity(First.class).create();
        first.get().runOrQueue(() -> events.add("queued while created"));
        idle();
        assertTrue(events.isEmpty());
        first.start().resume();
        idle();
        // The queued action runs before the resume and foreground callbacks fire.
        assertEquals(Arrays.asList("queued while created", "resumed First", "foreground First"), events);

        // While resumed an action is posted, not run inline.
        events.clear();
        first.get().runOrQueue(() -> events.add("posted"));
        assertTrue(events.isEmpty());
        idle();
        assertEquals(Arrays.asList("posted"), events);

        // Only the last started activity to stop sends the app to the background.
        events.clear();
        // setup() creates, starts and resumes Second; its resume is reported but no foreground
        // event follows, since First is still started.
        ActivityController<Second> second = Robolectric.buildActivity(Second.class).setup();
        // Stopping First while Second is still started sends nothing.
        first.pause().stop();
        second.pause().stop();
        idle();
        assertEquals(Arrays.asList("resumed Second", "background Second"), events);
        assertTrue(tracker.isInBackground());

        // A removed resume listener is not called again.
        events.clear();
        tracker.removeResumeListener(ActivityState.OnReume, resumeListener);
        idle();
        // Only the foreground listener fires, because the resume listener was removed.
        first.start().resume();
        idle();
        assertEquals(Arrays.asList("foreground First"), events);
        assertFalse(tracker.isInBackground());
    }
}
