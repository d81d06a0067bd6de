/*
 * Home screen that shows the user's devices in a swipeable pager, with four web-guide shortcuts, a
 * firmware-update entry and a network error banner. onCreate reads the user id, takes the first
 * platform device manager from the app and builds the views. Each onResume rebuilds the device
 * pages from that manager, checks the network, and registers a connectivity receiver and an OTA
 * listener that onPause removes again. DevicePagerAdapter serves views straight from deviceViews,
 * so that list must be rebuilt before notifyDataSetChanged. Pull-to-refresh asks OtaManager to
 * sync devices unless the error banner is showing.
 */
package com.mibetro.mijia.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.Callback;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.PtrCustomHeader;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.mijia.app.MiJiaApp;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.service.AppConfigManager;
import com.mibetro.mijia.app.service.OtaManager;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.model.DBDeviceOtaInfo;
import com.mibetro.mijia.app.ui.BaseActivity;
import com.viewpagerindicator.CirclePageIndicator;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Network banner. Its visibility doubles as the state that showErrorView, hideErrorView and
     * the refresh handler test.
     */
    private View errorContainer;
    private PtrClassicFrameLayout contentContainer;
    private PtrCustomHeader refreshHeader;

    private ViewPager devicePager;
    private DevicePagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;

    private View action1View;
    private View action2View;
    private View action3View;
    private View action4View;

    private View firmwareContainer;
    private ImageView firmwareNotifyIcon;

    /**
     * Snapshot of the manager's device list for userId. It is cleared and refilled on each
     * refreshDevices.
     */
    private List<PlatformDevice> devices = new ArrayList<>();
    /**
     * One inflated page per device, or a single add-device page when devices is empty. The adapter
     * reads this list directly by position.
     */
    private List<View> deviceViews = new ArrayList<>();
    private IPlatformDeviceManager deviceManager;
    private String userId;
    private OtaManager otaManager;

    /**
     * Tag set on every pager page. The no-argument constructor marks the add-device page and
     * leaves device null; the other constructor wraps one device.
     */
    public class DeviceTag {
        PlatformDevice device;
        boolean isAddButton;

        public DeviceTag() {
            isAddButton = true;
        }

        public DeviceTag(PlatformDevice device) {
            this.device = device;
        }
    }

    private View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every view given this listener also gets a DeviceTag in refreshDevices, so the
            // cast holds.
            DeviceTag deviceTag = (DeviceTag) v.getTag();
            // The add page has no device, so it must go to addDevice rather than enterDevice.
            if(deviceTag.isAddButton) {
                deviceManager.addDevice(userId);
            } else {
                deviceManager.enterDevice(deviceTag.device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here. The same id is used by every later getDevices and addDevice call on this
        // screen.
        userId = UserSession.getInstance(this).loadProfile().getUserId();
        setContentView(R.layout.activity_main);
        setTitle(R.string.home_name);
        // add device button
        setMoreButton(R.drawable.ic_home_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.addDevice(userId);
            }
        });
        // user center button
        setReturnIconAndListener(R.drawable.ic_app_home_up, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UserCenterActivity.class));
            }
        });

        // Uses whichever manager the map's iterator yields first. With several managers
        // registered, the choice follows the map's iteration order.
        deviceManager = MiJiaApp.fromContext(MainActivity.this).getPlatformManagers().values().iterator().next();
        otaManager = OtaManager.getInstance(this);

        initViews();
        AppConfigManager.getInstance(this).checkAgreement();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so devices added or removed on other screens show up on return. It
        // also runs the first network check with disconnect allowed.
        refreshDevices();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onPause, so each resume/pause cycle adds and removes
        // exactly one registration.
        registerReceiver(networkReceiver, filter);

        otaManager.setListener(otaListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(networkReceiver);
        otaManager.removeListener(otaListener);
    }

    /**
     * Starts at 0, so the first press is always far outside the window and only shows the toast.
     */
    private long lastBackPressTime = 0;
    private long backPressInterval = 2000;
    @Override
    public void onBackPressed() {
        long now = new Date().getTime();
        // Two presses within 2000 ms exit. For example, a press at 10,000 ms stores that time and
        // shows the toast. A press at 11,500 ms is 1,500 ms later and reaches super.onBackPressed.
        // A press at 12,500 ms would only restart the window.
        if (now - lastBackPressTime < backPressInterval) {
            super.onBackPressed();
        } else {
            lastBackPressTime = now;
            showToast(getString(R.string.app_exit_toast));
        }
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast schedules a check one second later. Passing false means a broadcast
            // never disconnects the device; it only updates the banner.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkNetwork(false);
                }
            }, 1000);
        }
    };

    private OtaManager.OtaListener otaListener = new OtaManager.OtaListener() {
        @Override
        public void onOtaInfo(String deviceModel, DBDeviceOtaInfo info) {
            // The badge shows when any of the user's devices of the reported model runs a version
            // older than the reported one. Any other report hides it, so the icon reflects only
            // the latest callback.
            boolean hasUpdate = false;
            if(deviceManager.getDevices(userId) != null) {
                for (PlatformDevice pd : deviceManager.getDevices(userId)) {
                    if (pd.getModel().equals(deviceModel)
                            && NetworkUtils.isVersionOlder(pd.getVersion(), info.getVersion())) {
                        hasUpdate = true;
                        break;
                    }
                }
            }
            firmwareNotifyIcon.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
        }
    };

    private void initViews() {
        errorContainer = findViewById(R.id.error_container);

        contentContainer = (PtrClassicFrameLayout) findViewById(R.id.content_container);
        devicePager = (ViewPager) findViewById(R.id.devices);
        action1View = findViewById(R.id.action1);
        action2View = findViewById(R.id.action2);
        action3View = findViewById(R.id.action3);
        action4View = findViewById(R.id.action4);
        firmwareContainer = findViewById(R.id.firmware_container);
        firmwareNotifyIcon = (ImageView) findViewById(R.id.firmware_update_notify);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.circlePage);

        action1View.setOnClickListener(this);
        action2View.setOnClickListener(this);
        action3View.setOnClickListener(this);
        action4View.setOnClickListener(this);
        firmwareContainer.setOnClickListener(this);

        pagerAdapter = new DevicePagerAdapter();
        devicePager.setAdapter(pagerAdapter);
        // The indicator is bound after the adapter is set and starts on page 0.
        pageIndicator.setViewPager(devicePager, 0);

        refreshHeader = new PtrCustomHeader(this);
        refreshHeader.setLastUpdateTimeRelateObject(this);

        // Stops horizontal pager swipes from also starting a pull-to-refresh.
        contentContainer.disableWhenHorizontalMove(true);
        contentContainer.setHeaderView(refreshHeader);
        contentContainer.addPtrUIHandler(refreshHeader);
        contentContainer.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // While the banner is visible, no sync is attempted and the header closes at once.
                if (errorContainer.getVisibility() == View.VISIBLE) {
                    contentContainer.refreshComplete();
                } else {
                    otaManager.syncDevices(new Callback<Boolean>() {
                        @Override
                        public void accept(Boolean success) {
                            // Runs whatever the sync result is, so the refresh header always
                            // closes once the callback fires.
                            contentContainer.refreshComplete();
                        }
                    });
                }
            }
        });
        contentContainer.setResistance(1.5f);
        // A pull must pass 1.1 times the header height to start a refresh.
        contentContainer.setRatioOfHeaderHeightToRefresh(1.1f);
        contentContainer.setDurationToClose(200);
        contentContainer.setDurationToCloseHeader(1000);
        // False means the refresh starts when the user releases past the threshold, not as soon as
        // the threshold is crossed.
        contentContainer.setPullToRefresh(false);
        contentContainer.setKeepHeaderWhenRefresh(true);
    }

    private void refreshDevices() {
        // Both lists are cleared first so repeated resumes do not pile up pages.
        devices.clear();
        deviceViews.clear();
        List<PlatformDevice> platformDevices = deviceManager.getDevices(userId);
        if (platformDevices != null && platformDevices.size() > 0) {
            devices.addAll(platformDevices);
        }

        View v;
        getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(this);
        // With no devices there is one page that keeps the layout's add container visible and
        // carries an add-device tag.
        if (devices.size() <= 0) {
            v = inflater.inflate(R.layout.item_home_device, devicePager, false);
            v.setTag(new DeviceTag());
            v.setOnClickListener(deviceClickListener);
            deviceViews.add(v);
        } else {
            for (PlatformDevice device : devices) {
                v = inflater.inflate(R.layout.item_home_device, devicePager, false);
                ImageView iconView = (ImageView) v.findViewById(R.id.device_icon);
                iconView.setImageResource(device.getIconResId());
                // Falls back to the device name when the alias is null or empty.
                String alias = TextUtils.isEmpty(device.getAlias()) ? device.getDeviceName() : device.getAlias();
                v.findViewById(R.id.name).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.name)).setText(alias);
                // Device pages hide the add container that the shared item layout shows by
                // default.
                v.findViewById(R.id.add_container).setVisibility(View.GONE);
                DeviceTag tag = new DeviceTag(device);
                v.setTag(tag);
                v.setOnClickListener(deviceClickListener);
                deviceViews.add(v);
            }
        }
        // The indicator is hidden for a single page, which covers both one device and the add-only
        // page.
        if(deviceViews.size() <= 1) {
            pageIndicator.setVisibility(View.GONE);
        } else {
            pageIndicator.setVisibility(View.VISIBLE);
        }

        // Every page is replaced because getItemPosition returns POSITION_NONE, which makes the
        // pager drop its old views and instantiate the new ones.
        pagerAdapter.notifyDataSetChanged();

        // True lets this check disconnect a connected device that has no internet.
        checkNetwork(true);
    }

    private void showErrorView() {
        // The guard turns repeated calls into no-ops, so the animations run only on the change
        // from hidden to visible.
        if (errorContainer.getVisibility() != View.VISIBLE) {
            errorContainer.clearAnimation();
            errorContainer.setVisibility(View.VISIBLE);
            // Over 300 ms the banner drops from one own height above its place. The content slides
            // down into place from 36 dp higher.
            TranslateAnimation showError = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0);
            showError.setDuration(300);
            errorContainer.setAnimation(showError);
            showError.start();

            contentContainer.clearAnimation();
            TranslateAnimation slideContent = new TranslateAnimation(0, 0, -NetworkUtils.dpToPx
                    (getResources(), 36f), 0);
            slideContent.setDuration(300);
            contentContainer.setAnimation(slideContent);
            slideContent.start();
        }
    }

    private void hideErrorView() {
        // Mirror of showErrorView. It acts only when the banner is visible, which avoids replaying
        // the slide on every successful check.
        if (errorContainer.getVisibility() == View.VISIBLE) {
            errorContainer.clearAnimation();
            errorContainer.setVisibility(View.GONE);
            // The banner moves up by its own height while the content starts 36 dp lower and
            // slides up into place.
            TranslateAnimation hideError = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1);
            hideError.setDuration(300);
            errorContainer.setAnimation(hideError);
            hideError.start();

            contentContainer.clearAnimation();
            TranslateAnimation slideContent = new TranslateAnimation(0, 0, NetworkUtils.dpToPx
                    (getResources(), 36f), 0);
            slideContent.setDuration(300);
            contentContainer.setAnimation(slideContent);
            slideContent.start();
        }
    }

    /**
     * With no network, the banner shows. A connected device without internet also shows the
     * banner, and the device is disconnected only when connectDevice is true. Any other state
     * hides the banner. For example, on resume a device link without internet gets disconnected,
     * while the same state seen from a broadcast only shows the banner.
     */
    public void checkNetwork(boolean connectDevice) {
        if (!NetworkUtils.isNetworkAvailable()) {
            showErrorView();
            return;
        }

        if (deviceManager.isDeviceConnected()) {
            if (!deviceManager.hasInternet()) {
                showErrorView();
                if(connectDevice) {
                    deviceManager.disconnectDevice();
                }
                return;
            }
        }
        hideErrorView();
    }

    /**
     * Keeps no list of its own. Position n maps to deviceViews entry n, and each page view is also
     * its key object, which isViewFromObject compares by identity.
     */
    public class DevicePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view instance is both added to the container and returned as the key.
            container.addView(deviceViews.get(position));
            return deviceViews.get(position);
        }

        @Override
        public int getCount() {
            return deviceViews == null ? 0 : deviceViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes each notifyDataSetChanged destroy and recreate
            // all pages.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onClick(View view) {
        // The four action cases each open WebViewActivity with a "url" and a "title" extra. They
        // share one Intent variable, declared in the first case, because a switch is a single
        // scope.
        switch (view.getId()) {
            case R.id.action1:
                Intent i = new Intent(this, WebViewActivity.class);
                i.putExtra("url", ChannelConfig.usingSkillsUrl);
                i.putExtra("title", getString(R.string.home_use_guide));
                startActivity(i);
                break;
            case R.id.action2:
                i = new Intent(this, WebViewActivity.class);
                i.putExtra("url", ChannelConfig.installGuideUrl);
                i.putExtra("title", getString(R.string.home_install_guide));
                startActivity(i);
                break;
            case R.id.action3:
                i = new Intent(this, WebViewActivity.class);
                i.putExtra("url", ChannelConfig.instructionUrl);
                i.putExtra("title", getString(R.string.home_manual));
                startActivity(i);
                break;
            case R.id.action4:
                i = new Intent(this, WebViewActivity.class);
                i.putExtra("url", ChannelConfig.faqUrl);
                i.putExtra("title", getString(R.string.home_FAQ));
                startActivity(i);
                break;
            case R.id.firmware_container:
                // The upgrade screen opens only when the user has at least one device. A null or
                // empty list shows the toast instead.
                if(deviceManager.getDevices(userId) == null || deviceManager.getDevices(userId).size() <= 0) {
                    showToast(getString(R.string.home_device_empty));
                    break;
                }
                startActivity(new Intent(this, DeviceUpgradeActivity.class));
                break;
        }
    }
}
