/*
 * Checks the device manager the host app finds through the manifest meta-data. It lists bound
 * devices for one user or for all, reports them as JSON without names, and keeps firmware offers
 * only for models of bound devices. It counts as connected only on the dashcam's Wi-Fi, and
 * unbinds a deleted device from its own user only. Devices are put straight into DeviceDbService
 * through bound(), and both singletons are cleared before each test.
 */
package com.ralledor.cardvr;

import static com.ralledor.cardvr.DeviceTestSupport.BSSID;
import static com.ralledor.cardvr.DeviceTestSupport.SSID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;

import com.mibetro.midrive.base.service.PlatformDevice;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.service.DeviceDbService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MstarDeviceManagerTest {
    /**
     * A second device, bound to both users so deletion can be checked per user.
     */
    private static final String OTHER_BSSID = "aa:bb:cc:00:2c:2d";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The manager and the device store are process singletons; each test gets them on its own application.
        ReflectionHelpers.setStaticField(MstarDeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceDbService.class, "instance", null);
    }

    @Test
    public void servesTheBoundDevicesToTheHostApp() throws Exception {
        // The host finds the manager through the manifest's meta-data, then calls getInstance(context).
        assertEquals(MstarDeviceManager.class.getName(), app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("mibetro_platform_mstar"));
        // Built before any device is stored, so it reads devices from the store on each call
        // rather than at construction.
        MstarDeviceManager manager = MstarDeviceManager.getInstance(app);
        DeviceDbService store = DeviceDbService.getInstance(app);
        // After these three calls, user-1 has both devices and user-2 has only OTHER_BSSID.
        store.bindDevice("user-1", bound(BSSID, "1.0.12"));
        store.bindDevice("user-1", bound(OTHER_BSSID, "1.0.10"));
        store.bindDevice("user-2", bound(OTHER_BSSID, "1.0.10"));

        // The device list, and every device for the OTA check (null user).
        List<PlatformDevice> devices = manager.getDevices("user-1");
        assertEquals(new TreeSet<>(Arrays.asList(BSSID, OTHER_BSSID)), macs(devices));
        PlatformDevice device = find(devices, BSSID);
        assertEquals("user-1", device.getUserId());
        // The name bound() built: the platform name, a dash, then the BSSID's last two octets
        // without the colon, "1a1b".
        assertEquals("MiDrive-1a1b", device.getDeviceName());
        assertEquals("midrv1", device.getModel());
        assertEquals("1.0.12", device.getVersion());
        // Two, not three: OTHER_BSSID is bound to both users but is listed once.
        assertEquals(2, manager.getDevices(null).size());

        // The device report: each device as JSON, without its names.
        TreeSet<String> reported = new TreeSet<>();
        for (String info : manager.getDeviceInfos("user-1")) {
            JSONObject json = new JSONObject(info);
            reported.add(json.getString("mac"));
            // Each report entry is parsed as JSON; it keeps the MAC but drops both the name and
            // the alias.
            assertFalse(json.has("name") || json.has("alias"));
        }
        assertEquals(macs(devices), reported);

        // Firmware offers are kept for the models of bound devices only.
        manager.setOtaInfo("midrv1", "1.0.13", 1700000000000L, 4096L, Collections.singletonList("Fixes"), "/sdcard/SD_CarDV.bin");
        // "other" is the model of no bound device, so this offer is dropped.
        manager.setOtaInfo("other", "2.0.0", 1700000000000L, 4096L, Collections.<String>emptyList(), "/sdcard/other.bin");
        assertEquals("1.0.13", manager.getOtaInfo("midrv1").getVersion());
        assertEquals("/sdcard/SD_CarDV.bin", manager.getOtaInfo("midrv1").getFile());
        // Only models of bound devices keep an offer, and null means none.
        assertNull(manager.getOtaInfo("other"));

        // Connected means on a dashcam's Wi-Fi.
        assertFalse(manager.isDeviceConnected());
        DeviceTestSupport.joinWifi(app, "HomeNet", "11:22:33:44:55:66");
        // Being on a Wi-Fi network is not enough; it must carry the dashcam's SSID and BSSID.
        assertFalse(manager.isDeviceConnected());
        DeviceTestSupport.joinWifi(app, SSID, BSSID);
        assertTrue(manager.isDeviceConnected());

        // Deleting unbinds the device from that user only.
        manager.deleteDevice(find(devices, OTHER_BSSID));
        assertEquals(new TreeSet<>(Collections.singletonList(BSSID)), macs(manager.getDevices("user-1")));
        assertEquals(new TreeSet<>(Collections.singletonList(OTHER_BSSID)), macs(manager.getDevices("user-2")));
    }

    /** A device as the bind screen stores it once it has read the device's settings. */
    private DBDevice bound(String bssid, String firmware) {
        DBDevice device = new DBDevice();
        device.setSsid(SSID);
        device.setMac(bssid);
        // For "aa:bb:cc:00:1a:1b" (length 17), substring(12, 14) is "1a" and substring(15) is
        // "1b", so the name is the platform name plus "-1a1b".
        device.setName(app.getString(R.string.midr_v1_platform_name) + "-" + bssid.substring(bssid.length() - 5, bssid.length() - 3) + bssid.substring(bssid.length() - 2));
        device.setModel("midrv1");
        device.setFWversion(firmware);
        device.setLCDPower("OFF");
        device.setGSensor("OFF");
        device.setApkPwrOnWifi("ON");
        return device;
    }

    private static PlatformDevice find(List<PlatformDevice> devices, String mac) {
        // get() throws if no device has the MAC, which fails the test.
        return devices.stream().filter(d -> d.getMac().equals(mac)).findFirst().get();
    }

    private static TreeSet<String> macs(List<PlatformDevice> devices) {
        // A sorted set, so lists are compared regardless of order, and a MAC repeated in the list
        // counts once.
        return devices.stream().map(PlatformDevice::getMac).collect(Collectors.toCollection(TreeSet::new));
    }
}
