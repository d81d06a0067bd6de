/*
 * Checks that the device detail screen shows a bound device's name, model, MAC and firmware, and
 * that a rename through its dialog keeps the alias limits and reaches every place that reads the
 * device. A device is bound in DeviceDbService for one user, read back through
 * MstarDeviceManager.getDevices and passed as an Intent extra to DetailHost, which adds the
 * manager's detail fragment. The row and valueOf helpers find a row by its name label, and every
 * lookup first lets the main looper run. The last assertions show the alias in the store under the
 * MAC, on the shown row and in a fresh getDevices result.
 */
package com.ralledor.cardvr.ui.browser;

import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.base.service.PlatformDevice;
import com.ralledor.cardvr.MstarDeviceManager;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailFragmentTest {
    /**
     * Robolectric's application for the running test; the store, the manager and the string
     * lookups all use it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Shows the manager's detail fragment for the device of its Intent, as the host's DeviceDetailActivity does. */
    public static class DetailHost extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The fragment is added only after super.onCreate, so the activity's fragment manager
            // exists; the Intent must carry a PlatformDevice under "device".
            super.onCreate(savedInstanceState);
            PlatformDevice device = getIntent().getParcelableExtra("device");
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, MstarDeviceManager.getInstance(this).getDeviceDetailFragment(device))
                    .commit();
        }
    }

    @Before
    public void setUp() {
        // The manager and the device store are process singletons; each test gets them on its own application.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        // Without this, the store built for an earlier test's application would still hold that
        // test's bindings.
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
    }

    /**
     * Binds a device, opens its detail screen, checks the rows, then renames it through the dialog
     * and follows the alias into the store, the list and the manager.
     */
    @Test
    public void renamesTheDeviceWithinTheAliasLimits() {
        // As the bind screen stores it once it has read the device's settings.
        DBDevice bound = new DBDevice();
        bound.setSsid(SSID);
        bound.setMac(BSSID);
        // The first assertion below expects the name row to show this concatenation unchanged.
        bound.setName(app.getString(R.string.midr_v1_platform_name) + "-1a1b");
        bound.setModel("midrv1");
        bound.setFWversion("1.0.12");
        // Binding under "user-1" is what lets getDevices("user-1") return it; as the only bound
        // device it sits at index 0.
        DeviceDbService.getInstance(app).bindDevice("user-1", bound);
        // The host's device list hands the chosen device to its detail screen.
        PlatformDevice device = MstarDeviceManager.getInstance(app).getDevices("user-1").get(0);
        DetailHost host = Robolectric.buildActivity(DetailHost.class,
                new Intent(app, DetailHost.class).putExtra("device", device)).setup().get();
        RecyclerView list = host.findViewById(R.id.list);

        assertEquals("MiDrive-1a1b", valueOf(list, R.string.midr_v1_device_detail_name));
        // Only the end is compared, so the model row may put text ahead of the model value.
        assertTrue(valueOf(list, R.string.midr_v1_device_detail_model).endsWith("midrv1"));
        assertEquals(BSSID, valueOf(list, R.string.midr_v1_device_detail_mac));
        assertEquals("1.0.12", valueOf(list, R.string.midr_v1_device_detail_fw_version));

        row(list, R.string.midr_v1_device_detail_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's views come from the base library's R, not the app's, so its layout is the
        // base library's.
        EditText edit = dialog.findViewById(com.mibetro.midrive.base.R.id.edit);
        View confirm = dialog.findViewById(com.mibetro.midrive.base.R.id.btn_right);
        assertEquals("MiDrive-1a1b", edit.getText().toString());
        // An empty (or blank) alias cannot be confirmed; one over 20 characters is cut to 20.
        edit.setText("  ");
        assertFalse(confirm.isEnabled());
        edit.setText("A dashcam name that is far too long");
        // The text is cut to its first 20 characters, "A dashcam name that ", trailing space
        // included, which shows the cut is not trimmed; being non-blank, it enables confirm again.
        assertEquals("A dashcam name that ", edit.getText().toString());
        assertTrue(confirm.isEnabled());

        edit.setText("Family car");
        confirm.performClick();
        // Confirming a valid alias also dismisses the dialog.
        assertFalse(dialog.isShowing());
        // The store keys the device by its MAC, so loadDevice(BSSID) finds the renamed record.
        assertEquals("Family car", DeviceDbService.getInstance(app).loadDevice(BSSID).getAlias());
        assertEquals("Family car", valueOf(list, R.string.midr_v1_device_detail_name));
        // A fresh getDevices call sees the alias, so the manager reads the store rather than a
        // list kept from the first call.
        assertEquals("Family car", MstarDeviceManager.getInstance(app).getDevices("user-1").get(0).getAlias());
    }

    /**
     * Gives null when no row has the label, so an equality assertion on it fails rather than
     * throwing.
     */
    private String valueOf(RecyclerView list, int name) {
        View row = row(list, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    private View row(RecyclerView list, int name) {
        // Lets the next frame lay out the list's rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Only the rows attached to the RecyclerView are searched, so a row scrolled out of view
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.name);
            // The label is matched against the string resource's text; contentEquals is needed
            // because getText returns a CharSequence, not a String.
            if (nameView != null && app.getString(name).contentEquals(nameView.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
