/*
 * Asks the OTA endpoint whether a newer app build or device firmware exists and turns the reply
 * into a DBDeviceOtaInfo for the callback. requestUpdate checks the app (type 2, current version),
 * and requestUpdateForChannel checks firmware (type 1, base version 0.0.1) and stores the model in
 * channel. That field decides how parseVersion treats the reply. For app checks the offered
 * version is returned directly. For firmware checks it is reconciled with the record held in the
 * database, and the stored copy is returned. channel is never reset, so after one firmware check
 * the same instance parses every later reply the firmware way.
 */
package com.mibetro.mijia.app.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.model.AppConfigs;
import com.mibetro.mijia.app.model.CheckNewVersion;
import com.mibetro.mijia.app.model.DBDeviceOtaInfo;
import com.mibetro.mijia.app.service.AppConfigManager;
import com.mibetro.mijia.app.service.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe: 检查App及固件升级
 */

public class OtaCheckRequest extends BaseRequest<DBDeviceOtaInfo> {


    private final static String logTag = OtaCheckRequest.class.getSimpleName();
    /**
     * Local store of OTA records; only firmware replies read or write it.
     */
    private DatabaseManager otaStore;
    private String channel;

    public OtaCheckRequest(Context context, ResponseCallback<DBDeviceOtaInfo> callback) {
        super(context, callback);
        otaStore = DatabaseManager.getInstance(context);
    }

    public void requestUpdate() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The app's channel id, for example 4001002 under the default channel settings.
            jsonObject.put("channel", ChannelConfig.getChannelId());
            jsonObject.put("type", 2);
            jsonObject.put("baseVersion", getAppVersionName());
            jsonObject.put("valid", getValidFlag());
            AppConfigs.Interfaces interfaces = AppConfigManager.getInstance(context).getAppConfigs().interfaces;
            // The body is encrypted and signed by buildSignedBody. The reply comes back to this
            // object through onResponse and handleResponse.
            getHttpService().post(interfaces.host + interfaces.otaPath, buildSignedBody(jsonObject.toString()), this);
        } catch (JSONException e) {
            LogUtil.error(logTag, e);
        }
    }

    public void requestUpdateForChannel(String model, String deviceVersion) {
        channel = model;
        JSONObject jsonObject = new JSONObject();
        try {
            // The type channel id, the same key parseVersion uses to look up the stored firmware
            // record.
            jsonObject.put("channel", ChannelConfig.getTypeChannelId(model));
            jsonObject.put("type", 1);
            jsonObject.put("baseVersion", "0.0.1");
            jsonObject.put("valid", getValidFlag());
            AppConfigs.Interfaces interfaces = AppConfigManager.getInstance(context).getAppConfigs().interfaces;
            getHttpService().post(interfaces.host + interfaces.otaPath, buildSignedBody(jsonObject.toString()), this);
        } catch (JSONException e) {
            LogUtil.error(logTag, e);
        }
    }

    /**
     * 检查是否有新版本
     *
     * @param response 升级固件服务器返回结果
     * @return 更新固件信息
     */
    public DBDeviceOtaInfo parseVersion(JSONObject response) {
        CheckNewVersion checkNewVersion = null;
        // optString returns an empty string when resultBodyObject is absent.
        String newVersion = response.optString("resultBodyObject");
        checkNewVersion = JSON.parseObject(newVersion, CheckNewVersion.class);
        DBDeviceOtaInfo otaInfo = null;
        // No model recorded means an app check: the offer is returned only when the server flags a
        // new version, and the database is not touched.
        if (TextUtils.isEmpty(channel)) {
            if (checkNewVersion != null && checkNewVersion.isNewVersionExist()) {
                otaInfo = checkNewVersion.getNewVersion();
            }
        } else {
            if (checkNewVersion != null && checkNewVersion.isNewVersionExist() && checkNewVersion.getNewVersion() != null) {
                DBDeviceOtaInfo dbDeviceOtaInfo = otaStore.loadOtaInfo(ChannelConfig.getTypeChannelId(channel));
                // A stored record is replaced when its version or download URL differs from the
                // offer. An identical record is kept as is, and when no record exists the offer is
                // saved.
                if (dbDeviceOtaInfo != null && (!dbDeviceOtaInfo.getVersion().equals(checkNewVersion.getNewVersion().getVersion())
                        || !dbDeviceOtaInfo.getDownloadUrl().equals(checkNewVersion.getNewVersion().getDownloadUrl()))) {
                    otaStore.deleteOtaInfo(dbDeviceOtaInfo);
                    otaStore.saveOtaInfo(checkNewVersion.getNewVersion());
                } else if (dbDeviceOtaInfo == null) {
                    otaStore.saveOtaInfo(checkNewVersion.getNewVersion());
                }
                // Reloads by the offer's own channel rather than by the requested type channel id,
                // so the returned value is whatever the store holds under that key.
                dbDeviceOtaInfo = otaStore.loadOtaInfo(checkNewVersion.getNewVersion().getChannel());
                otaInfo = dbDeviceOtaInfo;
            }
        }
        return otaInfo;
    }

    /**
     * Sent as the valid field of both app and firmware checks.
     */
    public int  getValidFlag(){
        return 2;
    }

    private String getAppVersionName() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // Same '+' suffix stripping as in the device report: "1.4.0+7" is sent as "1.4.0".
            versionName = packageInfo.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public DBDeviceOtaInfo parseResponse(JSONObject jsonObject) {
        return parseVersion(jsonObject);
    }
}
