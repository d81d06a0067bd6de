/*
 * Exercises the device's file browser against a DashcamServer whose card is a temporary folder,
 * with the device bound to USER and the phone on its Wi-Fi before each test. Files are written to
 * the card with chosen modification times. The Normal and Event grids are read as one line of date
 * headers with their file counts, so paging, pull-to-refresh and deletion show up as changes in
 * that line. The main looper runs either task by task with a 1 ms clock step, for the
 * self-reposting refresh animation, or in 16 ms frames for scrolling and loading; both are bounded
 * by 10 s of real time. Further tests cover downloads to external storage, the tab lock, an empty
 * transfer and polling that is stopped early.
 */
package com.ralledor.cardvr.ui.browser;

import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static com.ralledor.cardvr.DeviceTestSupport.joinWifi;
import static com.ralledor.cardvr.DeviceTestSupport.startDevice;
import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.ToastHelper;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.FileNode;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.service.PollingManager;
import com.ralledor.cardvr.stub.DashcamServer;
import com.ralledor.cardvr.ui.activity.BrowserActivity;
import com.ralledor.cardvr.ui.activity.MainActivity;
import com.ralledor.cardvr.ui.activity.VideoPlayerActivity;
import com.ralledor.cardvr.ui.filetransfer.FileTransferManager;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The device's files, from the device home screen's browser button. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
    private static final String USER = "user-1";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp on the card folder and stopped in tearDown; several tests assert on its
     * command log.
     */
    private DashcamServer device;

    @Before
    public void setUp() throws Exception {
        // Clears the process singletons, including the polling and transfer managers, so none
        // carries state or an application over from an earlier test.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
        ReflectionHelpers.setStaticField(PollingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FileTransferManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ActivityTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(ToastHelper.class, "instance", null);

        // The device is stored for USER and the phone joins its network, so openBrowser can enter
        // the device without going through the guide.
        device = startDevice(app, card.getRoot());
        DBDevice stored = new DBDevice();
        stored.setSsid(SSID);
        stored.setMac(BSSID);
        stored.setName("midrv1-1a1b");
        stored.setModel("midrv1");
        DeviceDbService.getInstance(app).bindDevice(USER, stored);
        joinWifi(app, SSID, BSSID);
    }

    @After
    public void tearDown() {
        // Ends the shared transfer manager before the server goes away.
        FileTransferManager.getInstance().finalize();
        device.stop();
    }

    @Test
    public void listsTheFilesInPagesByDateRefreshesLoadsMoreAndOpensAVideo() throws Exception {
        // 32 recordings: 16 in the morning of 17 May, 16 in the afternoon of 18 May; one event.
        for (int i = 0; i < 32; i++) {
            // Minute i keeps every time distinct. FILE0000 to FILE0015 fall in the morning of the
            // earlier day and FILE0016 to FILE0031 in the afternoon of the later day, so FILE0031
            // is the newest.
            record("Normal", String.format("FILE%04d.MP4", i), i < 16 ? at(17, 9, i) : at(18, 15, i));
        }
        record("Event", "EVENT0001.MP4", at(18, 15, 40));
        BrowserActivity browser = openBrowser();
        RecyclerView normal = grid(browser, 0);
        RecyclerView event = grid(browser, 1);
        // The event grid loads separately, so waiting for it means both tabs have fetched their
        // first page.
        waitFor(() -> event.getAdapter().getItemCount() > 0);

        // The first page: the newest 30, under a header for each date and half day.
        assertEquals("2024-05-18 PM: 16, 2024-05-17 AM: 14", groups(normal));
        assertEquals("2024-05-18: 1", groups(event));
        // 100 ms of frames lay out the grid, so view holders exist at the positions asserted on.
        framesFor(100);
        // Position 0 is the afternoon header, so position 1 is the newest file, FILE0031.
        ImageView thumbnail = normal.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image);
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);

        // A tapped video opens the player.
        normal.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent toPlayer = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), toPlayer.getComponent().getClassName());
        assertEquals(BSSID, toPlayer.getStringExtra("bssid"));
        assertEquals("/SD/Normal/FILE0031.MP4", ((FileNode) toPlayer.getParcelableExtra("fileNode")).mName);

        // A new recording: pulling the list down shows it first.
        record("Normal", "FILE0032.MP4", at(18, 16, 0));
        View refreshFrame = (View) normal.getParent();
        // Down at y 50, a move every 50 px up to 600, then up at 600: a 550 px pull on the grid's
        // refresh frame.
        touch(refreshFrame, MotionEvent.ACTION_DOWN, 50);
        for (int y = 100; y <= 600; y += 50) {
            touch(refreshFrame, MotionEvent.ACTION_MOVE, y);
        }
        touch(refreshFrame, MotionEvent.ACTION_UP, 600);
        // FILE0032, at 16:00 on the later day, is newer than everything else. After the refresh
        // the first page still holds 30 files: 17 from the afternoon and 13 from the morning.
        stepUntil(() -> groups(normal).equals("2024-05-18 PM: 17, 2024-05-17 AM: 13"));
        // Two more seconds of task-by-task clock let the refresh frame finish its reposted steps
        // before the scroll.
        stepFor(2000);

        // Scrolling to the end loads the rest.
        normal.smoothScrollToPosition(normal.getAdapter().getItemCount() - 1);
        // The next page adds the last three morning files, giving 33 files in all.
        framesUntil(() -> groups(normal).equals("2024-05-18 PM: 17, 2024-05-17 AM: 16"));
    }

    @Test
    public void selectedFilesDownloadOneAtATimeOrAreDeletedFromTheDevice() throws Exception {
        // Mounted external storage and the write permission let downloads be saved under DCIM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<File> recordings = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three normal files a minute apart; the event files follow at 10:00 and 10:05, so
            // EVENT0002 is the newer one.
            recordings.add(record("Normal", "FILE000" + i + ".MP4", at(17, 9, i)));
        }
        File olderEvent = record("Event", "EVENT0001.MP4", at(17, 10, 0));
        record("Event", "EVENT0002.MP4", at(17, 10, 5));
        BrowserActivity browser = openBrowser();
        RecyclerView normal = grid(browser, 0);
        RecyclerView event = grid(browser, 1);
        waitFor(() -> event.getAdapter().getItemCount() > 0);
        framesFor(100);

        // Select mode: one file, then all of them.
        select(browser);
        // Position 1 is the first file under the date header.
        normal.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("1 file selected", selectModeTitle(browser));
        // The title bar's option selects every file in the tab.
        browser.findViewById(com.mibetro.midrive.base.R.id.select_mode_title_bar_option).performClick();
        assertEquals("3 files selected", selectModeTitle(browser));

        // Downloaded to the phone one at a time, with progress.
        action(browser, R.string.midr_v1_download).performClick();
        // The progress dialog is shown from posted work, so tasks run one by one until it becomes
        // the latest dialog.
        stepUntil(() -> ShadowDialog.getLatestDialog() instanceof HorizontalProgressDialog);
        HorizontalProgressDialog progress = (HorizontalProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // The counter ends at the third of three files.
        assertEquals("(3/3)", text(progress, com.mibetro.midrive.base.R.id.progress_percent));
        assertEquals(app.getString(R.string.midr_v1_download_success),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.mibetro.midrive.base.R.id.message)).getText().toString());
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/" + app.getString(R.string.midr_v1_dcim_directory));
        for (File recording : recordings) {
            // Each saved copy must match its card file byte for byte; every file's content holds
            // its own name and time, so a swapped file fails.
            assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(new File(saved, recording.getName()).toPath()));
        }

        // Cancel asks first; confirmed, the batch stops before the next file.
        tab(browser, R.string.midr_v1_browser_event_video).performClick();
        select(browser);
        browser.findViewById(com.mibetro.midrive.base.R.id.select_mode_title_bar_option).performClick();
        action(browser, R.string.midr_v1_download).performClick();
        // The second clause skips the normal tab's dialog, which stays the latest dialog until the
        // new one appears.
        stepUntil(() -> ShadowDialog.getLatestDialog() instanceof HorizontalProgressDialog && ShadowDialog.getLatestDialog() != progress);
        HorizontalProgressDialog eventProgress = (HorizontalProgressDialog) ShadowDialog.getLatestDialog();
        eventProgress.findViewById(com.mibetro.midrive.base.R.id.close).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.midr_v1_browser_download_cancel), text(question, com.mibetro.midrive.base.R.id.message));
        // The right button confirms the cancel.
        question.findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
        waitFor(() -> !eventProgress.isShowing());
        // A second of frames gives time for a download that should have stopped to appear; the
        // older event comes next in newest-first order and must not be saved.
        framesFor(1000);
        assertFalse(new File(saved, olderEvent.getName()).exists());

        // Deleted on the device, and gone from the grid.
        select(browser);
        // The event grid holds one header, then EVENT0002, then EVENT0001, so position 2 is the
        // older event.
        event.findViewHolderForAdapterPosition(2).itemView.performClick();
        action(browser, R.string.midr_v1_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
        // One file is left under the date header once the deletion is applied.
        waitFor(() -> groups(event).equals("2024-05-17: 1"));
        // The file is also gone from the card, through the del command the server logged.
        assertFalse(olderEvent.exists());
        assertTrue(device.getCommands().contains("del /SD/Event/EVENT0001.MP4"));
    }

    @Test
    public void whileLockedTheTabsStayAndAnEmptyTransferReleasesItsScreen() {
        BrowserActivity browser = openBrowser();
        ViewPager pager = browser.findViewById(R.id.pager);
        View eventTab = tab(browser, R.string.midr_v1_browser_event_video);
        // Locked, as while a page loads: a tapped tab keeps the page.
        browser.setLocked(true);
        // While locked, tapping the event tab leaves the pager on page 0; once unlocked, the same
        // tap moves it to page 1.
        tap(eventTab);
        assertEquals(0, pager.getCurrentItem());
        browser.setLocked(false);
        tap(eventTab);
        assertEquals(1, pager.getCurrentItem());

        // A transfer of no files, released as its screen pauses, is no longer busy.
        List<Boolean> busy = new ArrayList<>();
        // With no files, release reports not-busy exactly once.
        new FileTransferManager(browser, new ArrayList<FileNode>(), busy::add).release();
        assertEquals(Collections.singletonList(false), busy);
    }

    @Test
    public void pollingStoppedBeforeTheDeviceAnswersStaysStopped() throws Exception {
        PollingManager polling = PollingManager.getInstance(app);
        AtomicBoolean answered = new AtomicBoolean();
        // Stopped while its first request is on the way: the reply starts no keep-alive.
        polling.startPolling(ok -> answered.set(true));
        // Stopped right after starting, before the first reply arrives; the callback still runs
        // when the reply comes.
        polling.stopPolling();
        waitFor(answered::get);
        // Thirty seconds of looper clock would bring due any keep-alive the reply had scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Time for a keep-alive, had one been sent, to reach the device.
        Thread.sleep(500);
        // Only the initial browse command reached the server.
        assertEquals(Collections.singletonList("set Browse enter"), device.getCommands());
    }

    /** The device's home screen as the host app enters it, then its browser button. */
    private BrowserActivity openBrowser() {
        // enterDevice must succeed and start MainActivity through the application.
        MstarDeviceManager manager = MstarDeviceManager.getInstance(app);
        assertTrue(manager.enterDevice(manager.getDevices(USER).get(0)));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The status panel hides once the home screen is ready; the browser button is pressed only
        // after that.
        waitFor(() -> home.get().findViewById(R.id.status_panel).getVisibility() == View.GONE);
        home.get().findViewById(R.id.browser).performClick();
        Intent toBrowser = shadowOf(home.get()).getNextStartedActivity();
        // Home pauses before the browser is created and stops after it, in the order Android
        // follows when one activity starts another.
        home.pause();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, toBrowser).setup().get();
        home.stop();
        return browser;
    }

    /** A recording on the device's card, made on that day of May 2024 at that time. */
    private File record(String folder, String name, long time) throws Exception {
        File file = new File(card.getRoot(), folder + "/" + name);
        // Writing the name and time makes every file's content distinct, which the download
        // comparison relies on.
        Files.write(file.toPath(), (name + " " + time).getBytes());
        // The grid groups files by this modification time, so setting it must succeed.
        assertTrue(file.setLastModified(time));
        return file;
    }

    private static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so equal arguments give equal times in the
        // default time zone.
        calendar.clear();
        calendar.set(2024, Calendar.MAY, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /** The grid of a tab (0 Normal, 1 Event). */
    private static RecyclerView grid(BrowserActivity browser, int page) {
        ViewPager pager = browser.findViewById(R.id.pager);
        BrowserFragment fragment = (BrowserFragment) ((BrowserActivity.BrowserPagerAdapter) pager.getAdapter()).getItem(page);
        // The grid is the first child of the fragment's refresh frame; touch gestures go to that
        // frame.
        ViewGroup refreshFrame = fragment.getView().findViewById(com.mibetro.midrive.base.R.id.rotate_header_frame);
        return (RecyclerView) refreshFrame.getChildAt(0);
    }

    /** The grid's date headers, each with its number of files: "2024-05-18 PM: 16, ...". */
    private static String groups(RecyclerView grid) {
        RecyclerView.Adapter adapter = grid.getAdapter();
        StringBuilder groups = new StringBuilder();
        int files = 0;
        // Type 1 is a date header and type 2 a file; other types are skipped. The count is written
        // out when the next header starts and once more at the end, so header A with two files and
        // then header B with one gives "A: 2, B: 1". An empty grid gives ": 0".
        for (int position = 0; position < adapter.getItemCount(); position++) {
            int type = adapter.getItemViewType(position);
            if (type == 1) {
                View header = cell(grid, position);
                String amPm = ((TextView) header.findViewById(R.id.ampm)).getText().toString();
                // Before the first header the buffer is empty, so that header gets no count in
                // front of it.
                groups.append(groups.length() > 0 ? ": " + files + ", " : "")
                        .append(((TextView) header.findViewById(R.id.date)).getText()).append(amPm.isEmpty() ? "" : " " + amPm);
                files = 0;
            } else if (type == 2) {
                files++;
            }
        }
        return groups.append(": ").append(files).toString();
    }

    /** A cell of the grid, bound to the item at that position. */
    @SuppressWarnings("unchecked")
    private static View cell(RecyclerView grid, int position) {
        RecyclerView.Adapter adapter = grid.getAdapter();
        // A fresh holder bound to the position can read items that are not laid out, where
        // findViewHolderForAdapterPosition would return null.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The title bar's Select button; the grid shows its check boxes. */
    private static void select(BrowserActivity browser) {
        browser.findViewById(com.mibetro.midrive.base.R.id.title_bar_next).performClick();
        framesFor(100);
    }

    private static String selectModeTitle(BrowserActivity browser) {
        return ((TextView) browser.findViewById(com.mibetro.midrive.base.R.id.select_mode_title_bar_title)).getText().toString();
    }

    /** The select mode's action button with that title. */
    private static View action(BrowserActivity browser, int title) {
        return find(browser.findViewById(com.mibetro.midrive.base.R.id.select_mode_action_container), browser.getString(title));
    }

    private static View tab(BrowserActivity browser, int title) {
        return find(browser.findViewById(R.id.indicator), browser.getString(title));
    }

    /** The clickable view that shows the text, or holds a view that does. */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Takes the first match, then climbs to a clickable ancestor; with no match, get(0)
        // throws.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void tap(View view) {
        // Real down and up events rather than performClick, so the tap goes through touch dispatch
        // as a finger's would.
        touch(view, MotionEvent.ACTION_DOWN, 1);
        touch(view, MotionEvent.ACTION_UP, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same, x is fixed at 100, and there is no meta
        // state.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /**
     * Runs the main looper one task at a time, the clock 1 ms further each time, until the condition
     * holds (at most 10 s of real time): the refresh frame animates by reposting itself at once.
     */
    private static void stepUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Advancing the clock before each task brings delayed tasks due one millisecond at a
            // time; yield gives other threads a turn between steps.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.yield();
        }
    }

    /** Runs the main looper a frame (16 ms) at a time until the condition holds (at most 10 s of real time). */
    private static void framesUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // 16 ms is one frame at 60 Hz; idleFor runs everything that comes due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.yield();
        }
    }

    private static void stepFor(long millis) {
        // SystemClock here follows the looper's clock, so the time is counted in stepped clock,
        // not real time.
        long end = SystemClock.uptimeMillis() + millis;
        stepUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    private static void framesFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        framesUntil(() -> SystemClock.uptimeMillis() >= end);
    }
}
