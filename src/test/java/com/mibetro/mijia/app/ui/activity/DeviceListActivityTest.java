/*
 * Walks a new user from the launcher through home and the user centre to the device list. The test
 * then opens the one bound device, recreates its detail screen, deletes the device and returns to
 * an empty list. openDeviceList signs in and binds the device in the local store under the id the
 * sign-in server gave. It then follows each screen's started intent to the list. setUp and
 * tearDown give each test fresh singletons and servers.
 */
package com.mibetro.mijia.app.ui.activity;

import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static com.ralledor.cardvr.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.mijia.app.HostTestSupport;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.ui.activity.login.LoginActivity;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.ui.browser.DeviceDetailFragment;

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

/** The user's devices, from the user centre of a user who signed in at the launcher. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * Typed as the sign-in name; the device is bound to the id the sign-in server gives this name,
     * kept in userId.
     */
    private static final String USER = "driver@example.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HostTestSupport servers;
    /**
     * Set by openDeviceList once sign-in has happened; the test then counts this user's devices.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        HostTestSupport.resetSingletons();
        servers = new HostTestSupport(folder.getRoot());
    }

    @After
    public void tearDown() {
        servers.close();
    }

    @Test
    public void listsTheDevicesOpensOneAndDeletesItAfterConfirmingLeavingTheEmptyView() {
        ActivityController<DeviceListActivity> listController =
                Robolectric.buildActivity(DeviceListActivity.class, openDeviceList()).setup();
        DeviceListActivity list = listController.get();
        RecyclerView rows = list.findViewById(R.id.list);
        // Idling lets the list's load, posted to the main looper, fill the adapter before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        // The row shows the name the device was stored with.
        assertEquals("midrv1-1a1b", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // The row opens the device's detail, the plug-in's fragment.
        row.performClick();
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        // The list is paused as it would be under the detail screen; resuming it at the end is
        // what shows the deleted device gone.
        listController.pause();
        ActivityController<DeviceDetailActivity> detailController =
                Robolectric.buildActivity(DeviceDetailActivity.class, toDetail).setup();
        // Turned, the screen shows the one detail it restores.
        detailController.recreate();
        DeviceDetailActivity detail = detailController.get();
        assertEquals(1, detail.getSupportFragmentManager().getFragments().size());
        // The restored fragment sits in the base layout's content container.
        assertTrue(detail.getSupportFragmentManager().findFragmentById(com.mibetro.midrive.base.R.id.base_content)
                instanceof DeviceDetailFragment);

        // Delete asks first, then unbinds the device from the user and closes the detail.
        detail.findViewById(com.mibetro.midrive.base.R.id.title_bar_more).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.setting_delete_device),
                ((TextView) confirm.findViewById(com.mibetro.midrive.base.R.id.message)).getText().toString());
        // One device before the confirm and none after, so the dialog itself removes nothing.
        assertEquals(1, MstarDeviceManager.getInstance(app).getDevices(userId).size());
        confirm.findViewById(com.mibetro.midrive.base.R.id.btn_right).performClick();
        // The detail finishes at once on confirm, without a looper turn.
        assertTrue(detail.isFinishing());
        assertTrue(MstarDeviceManager.getInstance(app).getDevices(userId).isEmpty());

        // Back on the list: the empty view.
        listController.resume();
        // The list hides itself and shows the empty message in its place.
        assertEquals(View.GONE, rows.getVisibility());
        TextView empty = list.findViewById(com.mibetro.midrive.base.R.id.empty_msg);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.device_list_empty), empty.getText().toString());
    }

    /**
     * From the launcher: a new user signs in, has a device bound as the plug-in's bind screen stores
     * it, and goes from the home screen to the user centre and its device row.
     */
    private Intent openDeviceList() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.sign_in).performClick();
        // peek leaves the intent in place, so the getNextStartedActivity call below still returns
        // it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        userId = servers.signIn.getUserId(USER);
        // Agreed before, so the home screen does not ask.
        servers.cloud.setAgreement(userId, 1);
        // The device is bound only after sign-in, because it needs the user id. SSID and BSSID
        // come from the device test support, and the MAC is the BSSID.
        DBDevice device = new DBDevice();
        device.setSsid(SSID);
        device.setMac(BSSID);
        device.setName("midrv1-1a1b");
        device.setModel("midrv1");
        DeviceDbService.getInstance(app).bindDevice(userId, device);

        // Home is built from the launcher's intent only after the agreement and the device exist,
        // so both are there when it starts.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();
        home.findViewById(com.mibetro.midrive.base.R.id.title_bar_return).performClick();
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        centre.findViewById(R.id.device_container).performClick();
        // The device row's intent, from which the test builds the list screen.
        return shadowOf(centre).getNextStartedActivity();
    }
}
