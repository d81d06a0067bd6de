/*
 * Shows one device passed in the launching Intent under the "device" extra and fills the screen
 * with a detail fragment built by the platform device manager. It also offers a delete action in
 * the title bar. onCreate wires the delete button before it sets deviceManager and device. That
 * order works because the listeners read those fields only when clicked, and by then onCreate has
 * finished.
 */
package com.mibetro.mijia.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.mijia.app.MiJiaApp;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.ui.BaseActivity;

public class DeviceDetailActivity extends BaseActivity {

    private static final String TAG = DeviceDetailActivity.class.getSimpleName();
    private IPlatformDeviceManager deviceManager;
    private PlatformDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.mydevices);
        // Deleting needs confirmation. Only the right button deletes the device and closes the
        // screen, and the left button gets no action.
        setMoreButton(R.drawable.ic_home_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog dlg = new MessageDialog(DeviceDetailActivity.this);
                dlg.setMessage(getString(R.string.setting_delete_device));
                dlg.setLeftButton(getString(R.string.cancel), null);
                dlg.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceManager.deleteDevice(device);
                        finish();
                    }
                });
                dlg.show();
            }
        });
        // Takes whichever manager the platform-manager map's value iterator yields first, the same
        // lookup the list and upgrade screens use. With an empty map, next() throws
        // NoSuchElementException.
        deviceManager = MiJiaApp.fromContext(this).getPlatformManagers().values().iterator().next();

        device = getIntent().getParcelableExtra("device");
        // Without a device there is nothing to build a fragment for, so onCreate logs and then
        // throws instead of showing an empty screen.
        if (device == null) {
            LogUtil.debug(TAG, "not an available device!");
            throw new IllegalArgumentException("not an available device!");
        }

        // The manager supplies the detail fragment, so each platform provides its own UI inside
        // base_content. A recreated screen keeps the fragment restored from its saved state.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.base_content, deviceManager.getDeviceDetailFragment(device));
            fragmentTransaction.commit();
        }
    }
}
