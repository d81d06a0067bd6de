/*
 * Posts a batch of device records to the report endpoint. Each record string is parsed as a JSON
 * object and tagged with app type 1, the channel id, the given account id and the app version. The
 * array is then sent through buildSignedBody. parseResponse goes through parseResult, which
 * returns null, so a successful report calls onSuccess with null.
 */
package com.mibetro.mijia.app.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.model.AppConfigs;
import com.mibetro.mijia.app.service.AppConfigManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceReportRequest extends BaseRequest<Boolean> {


    private static final String logTag = DeviceReportRequest.class.getSimpleName();

    public DeviceReportRequest(Context context, ResponseCallback<Boolean> callback) {
        super(context, callback);
    }

    public void reportDevices(List<String> readDevices, String xiaomiId){
        try{
            JSONArray jsonArray = new JSONArray();
            // A null or empty list still posts an encrypted empty array.
            if (readDevices != null && readDevices.size() > 0) {
                for (String device : readDevices) {
                    // Each entry must be a JSON object string; one malformed entry throws
                    // JSONException, caught below, and nothing is sent for the whole batch.
                    JSONObject jsonObject = new JSONObject(device);
                    jsonObject.put("appType", 1);
                    jsonObject.put("channel", ChannelConfig.getChannelId());
                    jsonObject.put("xiaomiId", xiaomiId);
                    jsonObject.put("appVersion", getAppVersionName());
                    jsonArray.put(jsonObject);
                }
            }
            AppConfigs.Interfaces interfaces = AppConfigManager.getInstance(context).getAppConfigs().interfaces;
            getHttpService().post(interfaces.host + interfaces.reportDevicePath, buildSignedBody(jsonArray.toString()), this);
        } catch (JSONException e){
            LogUtil.error(logTag, e);
        }
    }

    public Boolean parseResult(JSONObject response) {
        return null;
    }

    private String getAppVersionName() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // Drops any build suffix after '+': "2.3.1+45" becomes "2.3.1", and a name without '+'
            // is kept whole.
            versionName = packageInfo.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public Boolean parseResponse(JSONObject jsonObject) {
        return parseResult(jsonObject);
    }

}
