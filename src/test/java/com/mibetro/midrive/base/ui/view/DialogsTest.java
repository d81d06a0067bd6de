/*
 * Exercises MessageDialog, SelectDialog, HorizontalProgressDialog and ToastHelper inside a real
 * CustomActivity under Robolectric. Button, item and close listeners append to the shared events
 * list, so the final list shows exactly which listeners ran. Dialog state is checked through view
 * visibility and text looked up by resource id. ToastHelper's queue is driven by advancing
 * ShadowSystemClock, with idle() draining the main looper after each step.
 */
package com.mibetro.midrive.base.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.CustomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// ToastHelper times its toasts with the clock, so this package is instrumented to read Robolectric's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mibetro.midrive.base.ui.view")
public class DialogsTest {

    private CustomActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void startActivity() {
        // ToastHelper is a process singleton; a toast of an earlier test may still be up in it.
        ReflectionHelpers.setStaticField(ToastHelper.class, "instance", null);
        // setup() takes the activity to resumed, so dialogs shown on it have a live window.
        activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
    }

    /**
     * Reads the text of a TextView inside the dialog by id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageAndSelectDialogsReportTheChoice() {
        MessageDialog confirm = new MessageDialog(activity);
        confirm.setTitleText("Delete");
        confirm.setMessage("Delete 2 files?");
        // The cancel listener is never clicked, so "cancel" must not appear in events.
        confirm.setLeftButton("Cancel", v -> events.add("cancel"));
        confirm.setRightButton("OK", v -> events.add("ok"));
        confirm.show();
        assertEquals("Delete 2 files?", text(confirm, R.id.message));
        // While left and right buttons are set, the single button stays hidden.
        assertEquals(View.GONE, confirm.findViewById(R.id.btn_single).getVisibility());
        confirm.findViewById(R.id.btn_right).performClick();
        // A button click runs its listener and then dismisses the dialog.
        assertFalse(confirm.isShowing());

        // The single button replaces the pair, and an empty title is hidden.
        MessageDialog notice = new MessageDialog(activity);
        notice.setMessage("Saved");
        // Set before the single button, which then takes over; this left listener never runs.
        notice.setLeftButton("Cancel", v -> events.add("cancel"));
        notice.setSingleButton("Got it", v -> events.add("got it"));
        notice.show();
        // No title was set, so the title view is hidden.
        assertEquals(View.GONE, notice.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, notice.findViewById(R.id.btn_container).getVisibility());
        notice.findViewById(R.id.btn_single).performClick();
        assertFalse(notice.isShowing());

        SelectDialog select = new SelectDialog(activity);
        select.setTitleText("Screen off");
        // The second argument, 1, is the preselected index ("1 min").
        select.setItems(Arrays.asList("Never", "1 min", "3 min"), 1);
        select.setOnSelectListener(index -> events.add("selected " + index));
        select.show();
        // The RecyclerView lays out its rows only after the looper runs, so view holders exist
        // only after this point.
        idle();
        RecyclerView list = (RecyclerView) select.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        // Only the selected row shows its check mark; other rows use INVISIBLE, not GONE, so they
        // keep the mark's space.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.select).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.select).getVisibility());
        // Clicking a row reports its index (2 here) and dismisses the dialog.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertFalse(select.isShowing());

        // "cancel" is absent because no left button was ever clicked.
        assertEquals(Arrays.asList("ok", "got it", "selected 2"), events);
    }

    @Test
    public void horizontalProgressDialogShowsTextGivenWhileOpen() {
        // Progress info given after show still makes the message container visible and fills in
        // the percent text.
        HorizontalProgressDialog bare = new HorizontalProgressDialog(activity);
        bare.show();
        bare.setProgressInfo("45%", 45);
        assertEquals(View.VISIBLE, bare.findViewById(R.id.message_container).getVisibility());
        assertEquals("45%", text(bare, R.id.progress_percent));

        HorizontalProgressDialog percentOnly = new HorizontalProgressDialog(activity);
        // Info given before show is applied when the dialog opens; the message set afterwards
        // appears too.
        percentOnly.setProgressInfo("100%", 100);
        percentOnly.show();
        percentOnly.setMessage("Verifying");
        assertEquals(View.VISIBLE, percentOnly.findViewById(R.id.progress_message).getVisibility());
        assertEquals("Verifying", text(percentOnly, R.id.progress_message));
    }

    @Test
    public void horizontalProgressDialogAndQueuedToasts() {
        // As a download shows it: close and back go to the listener.
        HorizontalProgressDialog download = new HorizontalProgressDialog(activity);
        // Both listeners are set; the cancel listener takes precedence, so close and back report
        // "close" and never cancel the dialog.
        download.setOnCancelListener(dialog -> events.add("cancelled"));
        download.setCancelListener(() -> events.add("close"));
        download.show();
        download.findViewById(R.id.close).performClick();
        // The back key is fed straight to the dialog, as a key press would reach it.
        download.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(download.isShowing());
        assertEquals(Arrays.asList("close", "close"), events);

        // Without a cancel listener the close button cancels the dialog.
        HorizontalProgressDialog upgrade = new HorizontalProgressDialog(activity);
        upgrade.setOnCancelListener(dialog -> events.add("cancelled"));
        upgrade.show();
        // Without progress info or a message, the message container stays hidden.
        assertEquals(View.GONE, upgrade.findViewById(R.id.message_container).getVisibility());
        upgrade.findViewById(R.id.close).performClick();
        idle();
        assertFalse(upgrade.isShowing());
        // "cancelled" comes only from this dialog; the earlier dialog never cancelled.
        assertEquals(Arrays.asList("close", "close", "cancelled"), events);

        // A toast asked for while another is up waits for it to end; only the latest one waits.
        ToastHelper.getInstance().show(activity, "Saved");
        assertEquals("Saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        // Each toast is shown with LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        ToastHelper.getInstance().show(activity, "Deleted");
        // "Deleted" is replaced by "Renamed" while the first toast is still up, so only one toast
        // waits.
        ToastHelper.getInstance().show(activity, "Renamed");
        idle();
        // Still one toast shown: the two later requests are being held.
        assertEquals(1, ShadowToast.shownToastCount());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
        idle();
        // 2900 ms is not yet enough for the first toast to end.
        assertEquals(1, ShadowToast.shownToastCount());
        ShadowSystemClock.advanceBy(Duration.ofMillis(101));
        idle();
        // At 3001 ms in total, the waiting toast is shown.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Renamed", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }
}
