/*
 * Implements the platform device-manager interface as a process-wide singleton for a dashcam that
 * the phone reaches over the camera's own Wi-Fi network. Stored devices come from DeviceDbService
 * and are returned either as PlatformDevice objects or as JSON strings that leave out alias and
 * name, while OTA info is cached in memory per model. Adding or opening a device starts activities
 * from the application context, and connection checks match the current SSID against
 * midr-cardvr-v1. Once listenAppBackGround has registered, each foreground/background report from
 * ActivityTracker schedules or cancels delayed messages on a dedicated handler thread; if the app
 * is still in background when a message fires, it sends a broadcast and drops the camera Wi-Fi.
 */
package com.ralledor.cardvr;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.mibetro.midrive.base.callback.BiCallback;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.ralledor.cardvr.model.DBDevice;
import com.ralledor.cardvr.model.OtaInfo;
import com.ralledor.cardvr.service.DeviceDbService;
import com.ralledor.cardvr.service.PollingManager;
import com.ralledor.cardvr.ui.activity.MainActivity;
import com.ralledor.cardvr.ui.activity.guide.StepOneActivity;
import com.ralledor.cardvr.ui.browser.DeviceDetailFragment;
import com.ralledor.cardvr.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MstarDeviceManager implements IPlatformDeviceManager {
    private static final String TAG = MstarDeviceManager.class.getSimpleName();
    /**
     * The single shared instance, created by the first getInstance call; later calls ignore their
     * context argument.
     */
    private static MstarDeviceManager sInstance;
    /**
     * Message codes for BackgroundHandler: MSG_CHECK sends the back-to-main broadcast after a
     * short delay, and MSG_LONG_CHECK sends the back-to-app broadcast after ten minutes.
     */
    private static int MSG_CHECK = 1;
    private static int MSG_SHORT_CHECK = 2;
    private static int MSG_LONG_CHECK = 3;
    /**
     * Public and static, so the address given to setWifiHelpAddress is shared across the process;
     * it stays null until that call.
     */
    public static String H5_WIFI_HELPER;
    /**
     * OTA info keyed by device model, filled only by setOtaInfo and held only in memory.
     */
    private Map<String, OtaInfo> mOtaInfos = new HashMap<>();
    private DeviceDbService mDBManager;
    private Context mContext;
    private Handler mBackgroundHandler;
    private BiCallback<CustomActivity, Boolean> mAppBackGroundListener;
    private String mPlatformName;

    public static MstarDeviceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MstarDeviceManager(context);
        }
        return sInstance;
    }

    private MstarDeviceManager(Context context) {
        mPlatformName = context.getString(R.string.midr_v1_platform_name);
        // Holding the application context lets the singleton outlive any single activity.
        mContext = context.getApplicationContext();
        mDBManager = DeviceDbService.getInstance(context);
        if (mBackgroundHandler == null) {
            // Background checks run on their own looper thread, so the delayed messages and their
            // Wi-Fi calls stay off the main thread.
            HandlerThread thread = new HandlerThread("check-background");
            thread.start();
            mBackgroundHandler = new BackgroundHandler(thread.getLooper());
        }
    }

    // OTA info is only kept for models that have a stored device
    @Override
    public void setOtaInfo(String model, String version, Long uploadTime, Long size, List<String> remarks, String file) {
        // Scans every stored device for one with the same model; a null list counts as no match.
        List<DBDevice> devices = mDBManager.loadAllDevices();
        boolean exist = false;
        if (devices != null) {
            for (DBDevice dbDevice : devices) {
                if (dbDevice.getModel().equals(model)) {
                    exist = true;
                    break;
                }
            }
        }
        if (exist) {
            OtaInfo otaInfo = new OtaInfo();
            otaInfo.setVersion(version);
            otaInfo.setUploadTime(uploadTime);
            otaInfo.setSize(size);
            otaInfo.setRemarks(remarks);
            otaInfo.setFile(file);
            // A later call for the same model replaces the earlier entry; info for a model with no
            // stored device is dropped without notice.
            mOtaInfos.put(model, otaInfo);
        }
    }

    /**
     * Returns null when no info was set for the model or when that model had no stored device.
     */
    public OtaInfo getOtaInfo(String model) {
        return mOtaInfos.get(model);
    }

    @Override
    public String getPlatform() {
        return mPlatformName;
    }

    @Override
    public void setWifiHelpAddress(String h5Address) {
        H5_WIFI_HELPER = h5Address;
    }

    @Override
    public List<PlatformDevice> getDevices(String userId) {
        List<DBDevice> list;
        // A null userId loads every stored device regardless of user, and that null is still
        // copied into each converted device.
        if (null == userId) {
            list = mDBManager.loadAllDevices();
        } else {
            list = mDBManager.loadUserDevices(userId);
        }
        List<PlatformDevice> devices = new ArrayList<>();
        if (list != null) {
            for (DBDevice device : list) {
                devices.add(convertDevice(userId, device));
            }
        }
        // Never null: the list is empty when nothing is stored.
        return devices;
    }

    @Override
    public void deleteDevice(PlatformDevice device) {
        if (device != null) {
            // Unbinding needs both a MAC and a user id, so a device converted with a null userId,
            // as from getDevices(null), is left untouched.
            if (!TextUtils.isEmpty(device.getMac()) && !TextUtils.isEmpty(device.getUserId())) {
                mDBManager.unbindDevice(device.getUserId(), device.getMac());
            }
        }
    }

    @Override
    public void addDevice(String userId) {
        if (mContext != null) {
            Intent intent = new Intent(mContext, StepOneActivity.class);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("userId", userId);
            mContext.startActivity(intent);
        }
    }

    @Override
    public boolean enterDevice(PlatformDevice device) {
        boolean success = false;
        if (mContext != null) {
            // The result is true whenever mContext is set; whether openMainActivity succeeded is
            // not checked.
            AppUtils.openMainActivity(mContext, device.getMac());
            success = true;
        }
        return success;
    }

    @Override
    public boolean isDeviceConnected() {
        boolean connected = false;
        if (mContext != null && NetworkUtils.isWifiConnected(mContext)) {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // getSSID may return the name wrapped in quotes, so a substring test is used instead
            // of equality; any SSID containing midr-cardvr-v1 counts.
            String ssid = wm.getConnectionInfo().getSSID();
            if (!TextUtils.isEmpty(ssid) && ssid.contains("midr-cardvr-v1")) {
                connected = true;
            }
        }
        return connected;
    }

    @Override
    public void disconnectDevice() {
        if (mContext != null) {
            // The process is unbound from the network first, then Wi-Fi networks matching the same
            // substring as isDeviceConnected are disconnected.
            NetworkUtils.unbindProcessFromNetwork(mContext);
            NetworkUtils.disconnectWifi(mContext, false, Pattern.compile(".*midr-cardvr-v1.*"));
        }
    }

    @Override
    public boolean hasInternet() {
        // Always reports no internet for this platform.
        return false;
    }

    @Override
    public Fragment getDeviceDetailFragment(PlatformDevice device) {
        Bundle bundle = new Bundle();
        // The fragment gets its device from the argument key device.
        bundle.putParcelable("device", device);
        DeviceDetailFragment f = new DeviceDetailFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public List<String> getDeviceInfos(String userId) {
        List<DBDevice> list;
        if (null == userId) {
            list = mDBManager.loadAllDevices();
        } else {
            list = mDBManager.loadUserDevices(userId);
        }
        List<String> devices = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (DBDevice device : list) {
                //filter, leave alias and name out of the serialized device
                devices.add(JSON.toJSONString(device, new PropertyFilter() {
                    @Override
                    public boolean apply(Object object, String name, Object value) {
                        if (name.equalsIgnoreCase("alias")
                                || name.equalsIgnoreCase("name")) {
                            return false;
                        }
                        return true;
                    }
                }));
            }
        }
        return devices;
    }

    public void listenAppBackGround() {
        // The guard stops repeated calls from registering a second listener.
        if (mAppBackGroundListener == null) {
            mAppBackGroundListener = new BiCallback<CustomActivity, Boolean>() {
                @Override
                public void accept(CustomActivity customActivity, Boolean aBoolean) {
                    // A true report starts the timed checks for the given activity; a false report
                    // cancels any that are still pending.
                    if (aBoolean) {
                        startBackGroundTask(customActivity);
                    } else {
                        stopBackGroundTask();
                    }
                }
            };
            ActivityTracker.getInstance().addForegroundListener(mAppBackGroundListener);
        }
    }

    public void removeAppBackGround() {
        ActivityTracker.getInstance().removeForegroundListener(mAppBackGroundListener);
        // Clearing the field lets a later listenAppBackGround call register again.
        mAppBackGroundListener = null;
    }

    public static PlatformDevice convertDevice(String userId, DBDevice device) {
        PlatformDevice d = new PlatformDevice();
        d.setUserId(userId);
        d.setSsid(device.getSsid());
        d.setAlias(device.getAlias());
        d.setMac(device.getMac());
        d.setDeviceName(device.getName());
        d.setModel(device.getModel());
        // The database firmware field becomes the platform version, and both icons are fixed
        // resources that are the same for every device.
        d.setVersion(device.getFWversion());
        d.setIconResId(R.mipmap.midrv1_device_icon);
        d.setBackgroundResId(R.mipmap.midrv1_device_small_icon);
        return d;
    }

    // While the app stays in background, sends the UI back and drops the device Wi-Fi
    public class BackgroundHandler extends Handler {

        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Background state is checked again when each message fires, so a message still queued
            // after the app returns does nothing.
            if (ActivityTracker.getInstance().isInBackground()) {
                if (msg.what == MSG_CHECK) {
                    LogUtil.debug(TAG, "Processe background back to main!");
                    // The back-to-main broadcast goes out before the Wi-Fi is dropped, in both
                    // branches below.
                    Intent toMain = new Intent("com.ralledor.cardvr.backto.main");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(toMain);
                    // If stopPolling returns true, the Wi-Fi is dropped at once; otherwise the
                    // drop is posted to run 500 ms later on this same looper.
                    if (mContext != null && PollingManager.getInstance(mContext).stopPolling()) {
                        NetworkUtils.unbindProcessFromNetwork(mContext);
                        NetworkUtils.disconnectWifi(mContext, false, Pattern.compile(".*midr-cardvr-v1.*"));
                    } else {
                        mBackgroundHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.unbindProcessFromNetwork(mContext);
                                NetworkUtils.disconnectWifi(mContext, false, Pattern.compile(".*midr-cardvr-v1.*"));
                            }
                        }, 500);
                    }
                } else if (msg.what == MSG_LONG_CHECK) {
                    LogUtil.debug(TAG, "Processe background close plugin!");
                    // After ten minutes in background a different broadcast is sent, and the Wi-Fi
                    // is dropped without checking polling.
                    Intent toPlugin = new Intent("com.ralledor.cardvr.backto.app");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(toPlugin);
                    NetworkUtils.unbindProcessFromNetwork(mContext);
                    NetworkUtils.disconnectWifi(mContext, false, Pattern.compile(".*midr-cardvr-v1.*"));
                }
            }
        }
    }

    public void startBackGroundTask(CustomActivity activity) {
        // Pending checks are cleared first so a repeated report does not queue a second set of
        // timers.
        mBackgroundHandler.removeMessages(MSG_CHECK);
        mBackgroundHandler.removeMessages(MSG_SHORT_CHECK);
        mBackgroundHandler.removeMessages(MSG_LONG_CHECK);

        // A MainActivity whose short recording is ready waits 180000 ms (3 minutes) before
        // MSG_CHECK; any other activity, or null, waits 10000 ms (10 s).
        if (activity instanceof MainActivity && ((MainActivity) activity).isShortRecordReady()) {
            mBackgroundHandler.sendEmptyMessageDelayed(MSG_CHECK, 180000L);
        } else {
            mBackgroundHandler.sendEmptyMessageDelayed(MSG_CHECK, 10000L);
        }
        // MSG_LONG_CHECK fires after 600000 ms (10 minutes) in either case, so an app left in
        // background first gets the back-to-main broadcast and later the back-to-app broadcast.
        mBackgroundHandler.sendEmptyMessageDelayed(MSG_LONG_CHECK, 600000L);
        mBackgroundHandler.sendEmptyMessageDelayed(MSG_SHORT_CHECK, 1000L);
    }

    public void stopBackGroundTask() {
        // Only messages not yet delivered are cancelled; a 500 ms disconnect already posted as a
        // Runnable is not removed by these calls.
        mBackgroundHandler.removeMessages(MSG_CHECK);
        mBackgroundHandler.removeMessages(MSG_SHORT_CHECK);
        mBackgroundHandler.removeMessages(MSG_LONG_CHECK);
    }
}
