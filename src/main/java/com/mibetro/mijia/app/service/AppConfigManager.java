/*
 * Loads and refreshes the app's remote configuration, pushes its values into ChannelConfig and the
 * platform device managers, and drives the update prompts that follow. On first load a background
 * task reads the last saved cloud config from preferences, or parses a bundled XML asset if none
 * is saved, then releases a latch that getAppConfigs waits on. It then starts ConfigFetchTask,
 * which downloads the XML config from a manifest meta-data URL and retries a backup URL on an
 * exception. A shared integer state field moves through fetching, force update, soft update, retry
 * and done, and isChecked reports from it. After a successful fetch that sets no force update, the
 * code syncs the server time offset, runs an OTA sync and uploads device ids in batches of 20; a
 * resume listener shows an update dialog when needed.
 */
package com.mibetro.mijia.app.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.callback.BiCallback;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.ServiceFactory;
import com.mibetro.midrive.base.service.settings.Checkable;
import com.mibetro.midrive.base.ui.ActivityState;
import com.mibetro.midrive.base.ui.ActivityTracker;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.base.util.PrefsUtil;
import com.mibetro.mijia.app.MiJiaApp;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.api.agreement.UserAgreementRequest;
import com.mibetro.mijia.app.request.DeviceReportRequest;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.request.TimestampRequest;
import com.mibetro.mijia.app.model.AppConfigs;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.ui.activity.AgreementActivity;
import com.mibetro.mijia.app.util.AppHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements Checkable so settings code can poll isChecked, which also starts a delayed re-fetch
 * after a failed or incomplete fetch.
 */
public class AppConfigManager implements Checkable {

    /**
     * Counted down once, at the end of the first loadConfig background run; after that, every
     * await returns at once.
     */
    private CountDownLatch configLatch = new CountDownLatch(1);
    private Context context;
    private OtaManager syncHelper;
    private AppConfigs configs;

    private static AppConfigManager instance;

    /**
     * Creates the single instance lazily on the first call and keeps the application context, so
     * no activity is held; on later calls the context argument is ignored.
     */
    public static AppConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    private AppConfigManager(Context context) {
        this.context = context;
        syncHelper = OtaManager.getInstance(context);
        try {
            // Initialising TLS with null managers uses the platform's default key and trust
            // managers, and this factory becomes the default for every HttpsURLConnection in the
            // process.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the caller until the first loadConfig pass has set configs; if the wait is
     * interrupted, it returns whatever configs holds at that moment.
     */
    public AppConfigs getAppConfigs() {
        try {
            configLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return configs;
    }

    /**
     * The saved JSON from the last successful cloud fetch takes priority over the bundled asset. A
     * parse failure on the asset leaves localConfigs null, and the latch is still released.
     */
    public void loadConfig() {
        new AsyncTask<String, Void, AppConfigs>() {

            @Override
            protected AppConfigs doInBackground(String... params) {
                String jsonConfig = (String) PrefsUtil.getValue(context, "saved.cloud.config", "");
                AppConfigs localConfigs = null;
                if (TextUtils.isEmpty(jsonConfig)) {
                    InputStream in = null;
                    try {
                        in = context.getAssets().open("default_config.xml");
                        localConfigs = parseConfig(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // fastjson rebuilds the object from the string written by
                    // ConfigFetchTask.onPostExecute under the same preference key.
                    localConfigs = JSON.parseObject(jsonConfig, AppConfigs.class);
                }
                // configs is assigned before the latch is counted down, so a waiter wakes to it
                // even while it blocks the main thread and onPostExecute has not applied it yet.
                configs = localConfigs;
                configLatch.countDown();
                return localConfigs;
            }

            @Override
            protected void onPostExecute(AppConfigs localConfigs) {
                applyConfig(localConfigs);
                // The state is 0 only before any fetch has started, because the ConfigFetchTask
                // constructor sets it to 1. A repeated loadConfig therefore reapplies the local
                // config without starting a second network fetch.
                if (state == 0) {
                    new ConfigFetchTask().execute();
                }
            }
        }.execute();
    }


    /**
     * Values used here: 0 not started, 1 fetch running, 2 force update required, 3 soft update
     * offered, 4 fetch failed or returned no minimum version so a retry is allowed, 5 finished or
     * update dismissed.
     */
    private int state = 0;

    private MessageDialog updateDialog;

    public boolean isForceUpdate() {
        return state == 2;
    }

    public boolean isSoftUpdate() {
        return state == 3;
    }

    /**
     * Moving to 5 makes both isForceUpdate and isSoftUpdate false and detaches the resume
     * listener, so no more update dialogs appear on later resumes.
     */
    public void dismissUpdate() {
        state = 5;
        unregisterListener();
    }

    private long lastFetchTime;

    private void refreshIfExpired() {
        // refresh config delay
        if (state == 4) {
            // This retries only in state 4, and only when more than 5000 ms have passed since the
            // last fetch started and the network is up. For example, a fetch started at t=0 that
            // failed makes a poll at t=3000 do nothing, while a poll at t=6000 starts a new fetch.
            if (System.currentTimeMillis() - lastFetchTime > 5 * 1000 && NetworkUtils.isNetworkAvailable()) {
                new ConfigFetchTask().execute();
            }
        }
    }

    @Override
    public boolean isChecked() {
        refreshIfExpired();
        // True while a fetch is running (1), an update is forced (2) or a retry is pending (4).
        // False before the first fetch, during a soft-update offer and once finished.
        return state == 1 || state == 2 || state == 4;
    }

    private String versionName;

    /**
     * The constructor runs on the thread that creates the task. It captures the version, marks the
     * fetch as running and stamps the time that refreshIfExpired measures from.
     */
    private class ConfigFetchTask extends AsyncTask<String, Void, AppConfigs> {

        private ConfigFetchTask() {
            versionName = readVersionName();
            state = 1;
            lastFetchTime = System.currentTimeMillis();
        }

        @Override
        protected AppConfigs doInBackground(String... params) {
            String url = readConfigUrl();
            return downloadConfig(url);
        }

        @Override
        protected void onPostExecute(AppConfigs appConfigs) {
            super.onPostExecute(appConfigs);

            // A null result comes from a non-200 response, a parse that produced nothing, or the
            // failure of both primary and backup URLs. It allows a retry through refreshIfExpired.
            if (null == appConfigs) {
                LogUtil.debug("ApiGetAppConfig", "onPostExecute appConfigs==null " );
                state = 4;
            } else {
                LogUtil.debug("ApiGetAppConfig", "onPostExecute appConfigs== " + JSON.toJSONString(appConfigs));
                // Only a non-null download is saved, and it becomes the config that the next
                // loadConfig prefers over the bundled asset.
                PrefsUtil.putValue(context, "saved.cloud.config", JSON.toJSONString(appConfigs));
                applyConfig(appConfigs);
                if (appConfigs.appVersion != null && !TextUtils.isEmpty(appConfigs.appVersion.minVersion)) {
                    // This compares the server's minimum Android version with the installed
                    // version name, stripped of any "+" suffix. When isOlderVersion returns true,
                    // a force update is required and the time sync and device upload are skipped.
                    if (AppHelper.isOlderVersion(appConfigs.appVersion.minVersion, versionName)) {
                        state = 2;
                        LogUtil.debug("ApiGetAppConfig", "needForceUpdate");
                    } else {
                        syncCloudTime();
                    }
                    // When no force update was set, the state is still 1 here, so the fetch counts
                    // as finished.
                    if (state == 1) {
                        state = 5;
                    }
                    // force update check
                    if (isForceUpdate() || isSoftUpdate()) {
                        // The resume listener shows the matching dialog each time a tracked
                        // activity resumes, until dismissUpdate or the force-update upgrade path
                        // unregisters it.
                        registerListener();
                    }
                } else {
                    LogUtil.debug("ApiGetAppConfig", "minAppVerAndroid==null");
                    // A config that has no minimum version is still saved and applied, but it
                    // leaves the state open to a retry.
                    state = 4;
                }
            }
        }

        /**
         * Returns the parsed config for HTTP 200 and null for any other status. Only an exception,
         * such as a malformed or null URL, a timeout or a parse error, triggers the backup URL.
         */
        public AppConfigs downloadConfig(String strUrl) {
            HttpURLConnection conn = null;
            InputStream is = null;
            BufferedReader reader = null;
            AppConfigs appConfigs = null;
            try {

                URL url = new URL(strUrl);
                LogUtil.debug("ApiGetAppConfig", "url = " + url);
                // For https the connection is cast to HttpsURLConnection so the default hostname
                // verifier is set explicitly. It uses the socket factory installed in the
                // constructor.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                    conn = https;
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                conn.setRequestMethod("GET"); //请求方法为GET
                // With a 5 s connect and 2 s read limit, one attempt takes at most about 7 s of
                // blocking I/O on the background thread before it fails over.
                conn.setConnectTimeout(5000); //连接超时为5秒
                conn.setReadTimeout(2000); //读取超时为2秒
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
                conn.setRequestProperty("Charset", "UTF-8");

                conn.connect(); //开始连接
                int reslutCode = conn.getResponseCode(); //得到服务器的响应代码
                LogUtil.debug("ApiGetAppConfig", "reslutCode = " + reslutCode);
                if (HttpURLConnection.HTTP_OK == reslutCode) {
                    //下面开始取得数据
                    is = conn.getInputStream();
                    appConfigs = parseConfig(is);
                }
            } catch (Exception e) {
                LogUtil.error("ApiGetAppConfig", e);
                //使用备份域名重试
                String backupUrl = readBackupConfigUrl();
                // The equality check limits retries to one. If the backup attempt also throws, it
                // reads the same backup URL, which now equals strUrl, so the recursion stops and
                // the result is null.
                if (!TextUtils.isEmpty(backupUrl) && !backupUrl.equals(strUrl)) {
                    appConfigs = downloadConfig(backupUrl);
                }
            } finally {

                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The input stream is not closed separately; disconnect releases the connection's
                // resources.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return appConfigs;
        }


    }

    /**
     * This also writes the versionName field. If the package lookup fails, the previously stored
     * value is returned.
     */
    private String readVersionName() {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // Keeps the part before the first "+". For example, "2.4.1+debug" becomes "2.4.1", and
            // "2.4.1" stays as it is.
            versionName = packageInfo.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * Reads the primary config URL from the application's manifest meta-data. It is null if the
     * key is absent.
     */
    private String readConfigUrl() {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        String configUrl = null;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            configUrl = appInfo.metaData.getString("MIDRIVE_APP_CONFIG_URL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return configUrl;
    }

    /**
     * Same lookup as readConfigUrl, but for the backup key that downloadConfig falls back to.
     */
    private String readBackupConfigUrl() {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        String configUrl = null;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            configUrl = appInfo.metaData.getString("MIDRIVE_APP_CONFIG_BACKUP_URL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return configUrl;
    }

    /**
     * Stores the config, then copies each field into ChannelConfig's static values, which other
     * screens read. Null fields overwrite earlier values with null.
     */
    public void applyConfig(AppConfigs appConfigs) {
        configs = appConfigs;
        LogUtil.debug("ApiGetAppConfig", "applyConfig::" + JSON.toJSONString(appConfigs));
        //用户协议版本
        ChannelConfig.defaultVersion = appConfigs.agreementVersion;
        //教你一招动态观测
        ChannelConfig.usingSkillsUrl = appConfigs.h5UsingSkills;
        //刷机指南
        ChannelConfig.installGuideUrl = appConfigs.h5InstallGuide;
        //相机使用说明
        ChannelConfig.instructionUrl = appConfigs.h5Instruction;
        //相机常见问题FAQ
        ChannelConfig.faqUrl = appConfigs.h5Faq;
        //WiFi 遇到问题
        ChannelConfig.wifiHelpUrl = appConfigs.h5WifiHelp;
        //用户协议
        ChannelConfig.agreementUrl = appConfigs.h5Agreement;
        //隐私政策
        ChannelConfig.privacyUrl = appConfigs.h5Privacy;
        //合并文档
        ChannelConfig.combinedAgreementUrl = appConfigs.h5CombinedAgreement;
        //更新SDK wifi 引导url
        if (MiJiaApp.fromContext(context).getPlatformManagers() != null) {
            // Each platform device manager gets the new Wi-Fi help address, so its setup guidance
            // follows the config.
            for (IPlatformDeviceManager dm : MiJiaApp.fromContext(context).getPlatformManagers().values()) {
                dm.setWifiHelpAddress(ChannelConfig.wifiHelpUrl);
            }
        }
        //更新host
        if (appConfigs.interfaces != null && !TextUtils.isEmpty(appConfigs.interfaces.host)
                && !TextUtils.isEmpty(appConfigs.interfaces.backupHost)) {
            // Hosts are replaced only when both the primary and backup host are non-empty, so a
            // partial interfaces block keeps the current hosts.
            ServiceFactory.getInstance(context).updateHosts(appConfigs.interfaces.host, appConfigs.interfaces.backupHost);
        }
    }

    /**
     * This is a single forward pass over pull-parser events. Leaf tags read their text by
     * advancing one event and taking getText. Values inside app-version or interfaces collect into
     * temporary objects that are attached when the closing tag appears. A leaf outside its block
     * is ignored because its holder is null.
     */
    public AppConfigs parseConfig(InputStream ins) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(ins, "UTF-8");
        int eventType = parser.getEventType();
        AppConfigs.AppVersion appVersion = null;
        AppConfigs.Interfaces interfaces = null;
        AppConfigs appConfigs = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The root object exists from START_DOCUMENT, so top-level leaf tags can be
                    // stored wherever they appear.
                    appConfigs = new AppConfigs();
                    break;

                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("app-version")) {
                        appVersion = new AppConfigs.AppVersion();
                    } else if (parser.getName().equals("android")) {
                        if (appVersion != null) {
                            // Advancing here moves to the element's text. The loop's own next() at
                            // the bottom then moves past it, so the text is never treated as a
                            // separate event.
                            parser.next();
                            appVersion.minVersion = parser.getText();
                        }
                    } else if (parser.getName().equals("interfaces")) {
                        interfaces = new AppConfigs.Interfaces();
                    } else if (parser.getName().equals("host")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.host = parser.getText();
                        }
                    } else if (parser.getName().equals("backup-host")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.backupHost = parser.getText();
                        }
                    } else if (parser.getName().equals("ts")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.tsPath = parser.getText();
                        }
                    } else if (parser.getName().equals("user-feedback")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.userFeedbackPath = parser.getText();
                        }
                    } else if (parser.getName().equals("ota")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.otaPath = parser.getText();
                        }
                    } else if (parser.getName().equals("report-device")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.reportDevicePath = parser.getText();
                        }
                    } else if (parser.getName().equals("report-user-agreement")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.reportUserAgreement = parser.getText();
                        }
                    } else if (parser.getName().equals("get-user-agreement")) {
                        if (interfaces != null) {
                            parser.next();
                            interfaces.getUserAgreement = parser.getText();
                        }
                    } else if (parser.getName().equals("using-skills")) {
                        if (appConfigs != null) {
                            parser.next();
                            appConfigs.h5UsingSkills = parser.getText();
                        }
                    } else if (parser.getName().equals("instruction")) {
                        if (appConfigs != null) {
                            parser.next();
                            appConfigs.h5Instruction = parser.getText();
                        }
                    } else if (parser.getName().equals("install-guide")) {
                        if (appConfigs != null) {
                            parser.next();
                            appConfigs.h5InstallGuide = parser.getText();
                        }
                    } else if (parser.getName().equals("faq")) {
                        if (appConfigs != null) {
                            parser.next();
                            appConfigs.h5Faq = parser.getText();
                        }
                    } else if (parser.getName().equals("wifi-help")) {
                        if (appConfigs != null) {
                            parser.next();
                            appConfigs.h5WifiHelp = parser.getText();
                        }
                    } else if (parser.getName().equals("user-agreement")) {
                        if (appConfigs != null) {
                            parser.next();
                            appConfigs.h5Agreement = parser.getText();
                        }
                    } else if (parser.getName().equals("privacy-policy")) {
                        if (appConfigs != null) {
                            parser.next();
                            appConfigs.h5Privacy = parser.getText();
                        }
                    } else if (parser.getName().equals("agreement-version")) {
                        if (appConfigs != null) {
                            parser.next();
                            // A non-numeric value throws NumberFormatException out of the parse.
                            // In loadConfig that is caught and localConfigs stays null; in
                            // downloadConfig it triggers the backup URL.
                            appConfigs.agreementVersion = Integer.parseInt(parser.getText());
                        }
                    } else if (parser.getName().equals("combined-agreement")) {
                        if (appConfigs != null) {
                            parser.next();
                            appConfigs.h5CombinedAgreement = parser.getText();
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("app-version")) {
                        // The parsed block is attached only when its end tag is seen. The
                        // temporary is reset so later stray leaf tags don't write into an object
                        // that is already attached.
                        appConfigs.appVersion = appVersion;
                        appVersion = null;
                    } else if (parser.getName().equals("interfaces")) {
                        appConfigs.interfaces = interfaces;
                        interfaces = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return appConfigs;
    }

    /**
     * The cached offset is applied immediately, so time-dependent code has a value before the
     * network answers; the request then replaces it.
     */
    private void syncCloudTime() {
        long cachedOffset = (Long) PrefsUtil.getValue(context, "saved.cloud.time.delta", 0L);
        ChannelConfig.serverTimeOffset = cachedOffset;
        new TimestampRequest(context, new ResponseCallback<Long>() {
            @Override
            public void onSuccess(Long time) {
                if (time >= 0) {
                    // Offset is local time minus server time. For example, a local clock at
                    // 1000500 and a server time of 1000000 give 500, and the new offset is saved
                    // for the next start.
                    ChannelConfig.serverTimeOffset = System.currentTimeMillis() - time;
                    PrefsUtil.putValue(context, "saved.cloud.time.delta", ChannelConfig.serverTimeOffset);
                }
                // The OTA sync and device upload run whether or not the timestamp request
                // succeeds. On success, a negative time only skips the offset update.
                syncHelper.sync();
                syncDevices();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                syncHelper.sync();
                syncDevices();
            }
        }).requestTimestamp();
    }

    /**
     * Does nothing without a signed-in profile that has a user id. Otherwise it collects device
     * ids from every platform manager into one list.
     */
    public void syncDevices() {
        UserSession userSession = UserSession.getInstance(context);
        XiaomiUserProfile profile = userSession.loadProfile();
        if (profile != null && !TextUtils.isEmpty(profile.getUserId())) {
            List<String> list = new ArrayList<>();
            if (MiJiaApp.fromContext(context).getPlatformManagers() != null) {
                for (IPlatformDeviceManager dm : MiJiaApp.fromContext(context).getPlatformManagers().values()) {
                    List<String> deviceInfos = dm.getDeviceInfos(profile.getUserId());
                    if (deviceInfos != null && deviceInfos.size() > 0) {
                        list.addAll(deviceInfos);
                    }
                }
            }
            // An empty list makes uploadDeviceBatch return at once, without a request.
            uploadDeviceBatch(0, list);
        }
    }

    /**
     * Sends up to 20 ids starting at pos, and on success recurses from where that batch ended. For
     * example, 45 ids are sent as [0,20), [20,40) and [40,45), one request at a time.
     */
    public void uploadDeviceBatch(final int pos, final List<String> list) {
        if (pos < list.size()) {
            List<String> batch = new ArrayList<>();
            int nextpos = pos;
            // nextpos - pos counts the ids taken so far, which caps the batch at 20; nextpos ends
            // as the exclusive end of this batch.
            for (int i = pos; i < list.size() && nextpos - pos < 20; i++) {
                batch.add(list.get(nextpos++));
            }
            final int batchEnd = nextpos;
            new DeviceReportRequest(context, new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    // The next batch starts only after the server confirms this one. An error
                    // stops the chain, and the remaining ids are not sent.
                    uploadDeviceBatch(batchEnd, list);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            }).reportDevices(batch, UserSession.getInstance(context).loadProfile().getUserId());
        }
    }

    /**
     * Uses the same listener instance that registerListener added, so the tracker can find and
     * remove it.
     */
    private void unregisterListener() {
        ActivityTracker.getInstance().removeResumeListener(ActivityState.OnReume, activityListener);
    }

    private void registerListener() {
        ActivityTracker.getInstance().addResumeListener(ActivityState.OnReume, activityListener);
    }

    /**
     * Runs on each activity resume while registered and picks the dialog from the current state.
     * In state 5 it shows nothing.
     */
    private BiCallback<CustomActivity, ActivityState> activityListener = new BiCallback<CustomActivity, ActivityState>() {
        @Override
        public void accept(CustomActivity activity, ActivityState activityState) {
            if (isForceUpdate()) {
                // force
                showForceUpdateDialog(activity);
            } else if (isSoftUpdate()) {
                showSoftUpdateDialog(activity);
            }
        }
    };

    /**
     * At most one update dialog is shown at a time, and only on an activity that is in the resumed
     * state.
     */
    public void showForceUpdateDialog(final CustomActivity activity) {
        if (null != updateDialog && updateDialog.isShowing()) {
            return;
        }
        if (null != activity && activity.getState() == ActivityState.OnReume) {
            updateDialog = new MessageDialog(activity);
            updateDialog.setTitleText(activity.getString(R.string.app_force_update_title));
            updateDialog.setMessage(activity.getString(R.string.app_force_update_msg));
            updateDialog.setSingleButton(activity.getString(R.string.know),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // upgrade app ota
                            Class upgradeClass = null;
                            try {
                                upgradeClass = Class.forName("com.mibetro.mijia.app.ui.activity.UpgradeActivity");
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (upgradeClass != null) {
                                // Before the upgrade screen opens, the service listener is cleared
                                // and the resume listener is removed, so this dialog does not
                                // reopen over that screen. The state stays at 2.
                                ServiceFactory.getInstance(context).setListener(null);
                                unregisterListener();
                                Intent i = new Intent(activity, upgradeClass);
                                i.putExtra("forceUpdate", true);
                                activity.startActivity(new Intent(i));
                            } else {
                                try {
                                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    goToMarket.setPackage("com.android.vending");
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(goToMarket);
                                } catch (Exception e) {
                                    activity.showToast(activity.getString(R.string.setting_app_ota_market_error));
                                    // When the store app can't be opened, the dialog is requested
                                    // again. This returns at once if the dialog is still showing.
                                    showForceUpdateDialog(activity);
                                }
                            }
                        }
                    });
            // The dialog can't be cancelled by back or by touching outside, so the only way out is
            // the button.
            updateDialog.setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.show();
        }
    }

    /**
     * Both buttons and a cancel call dismissUpdate, so the offer appears at most once per fetch.
     */
    public void showSoftUpdateDialog(final CustomActivity activity) {
        if (null != updateDialog && updateDialog.isShowing()) {
            return;
        }
        if (null != activity && activity.getState() == ActivityState.OnReume) {
            updateDialog = new MessageDialog(activity);
            updateDialog.setTitleText(activity.getString(R.string.app_soft_update_title));
            updateDialog.setMessage(activity.getString(R.string.app_soft_update_msg));
            updateDialog.setLeftButton(activity.getString(R.string.app_soft_updat_cancle),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissUpdate();
                        }
                    });
            updateDialog.setRightButton(activity.getString(R.string.app_soft_updat_confirm),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The state is cleared before navigation, so returning to any activity
                            // does not show the offer again.
                            dismissUpdate();
                            // upgrade app ota
                            Class upgradeClass = null;
                            try {
                                upgradeClass = Class.forName("com.mibetro.mijia.app.ui.activity.UpgradeActivity");
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (upgradeClass != null) {
                                Intent i = new Intent(activity, upgradeClass);
                                activity.startActivity(new Intent(i));
                            } else {
                                try {
                                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    goToMarket.setPackage("com.android.vending");
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(goToMarket);
                                } catch (Exception e) {
                                    activity.showToast(activity.getString(R.string.setting_app_ota_market_error));
                                }
                            }
                        }
                    });
            // Unlike the force dialog, this one can be cancelled with back, and cancelling counts
            // as dismissing the update.
            updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissUpdate();
                }
            });
            updateDialog.show();
            updateDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Asks the server for the agreement version the signed-in user accepted and compares it with
     * the version from the applied config.
     */
    public void checkAgreement() {
        new UserAgreementRequest(context, new ResponseCallback<Integer>() {
            @Override
            public void onSuccess(Integer agreedVersion) {
                // The agreement screen opens only when the accepted version is below the
                // configured one. It uses a new-task flag because the application context starts
                // it.
                if (agreedVersion < ChannelConfig.defaultVersion) {
                    //用户未同意当前协议版本，打开协议页面
                    Intent intent = new Intent(context, AgreementActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("agree", false);
                    // For example, with a configured version of 3, a user at 0 has never agreed
                    // and gets upgrade=false, while a user at 2 gets upgrade=true.
                    intent.putExtra("upgrade", agreedVersion > 0 ? true : false);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError(int code, String error) {
            }
        }).requestUserAgreement(UserSession.getInstance(context).loadProfile().getUserId());
    }

}
