/*
 * Sends user feedback as a signed POST to the configured feedback path. It tags the text and
 * contact with the signed-in user's id, the channel, fixed type codes and the app version name.
 * Empty content is dropped before anything is built, and every reply counts as success.
 */
package com.mibetro.mijia.app.api.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.request.BaseRequest;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.model.AppConfigs;
import com.mibetro.mijia.app.service.AppConfigManager;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.midrive.base.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest extends BaseRequest {

    private static final String TAG = FeedbackRequest.class.getSimpleName();
    public FeedbackRequest(Context context, ResponseCallback callback){
        super(context,callback);
    }

    public void submitFeedback(String content, String contact) {
        // Null or empty content returns at once, so no request is made and the callback is never
        // called.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Needs a saved profile, because loadProfile returns null when nothing is stored.
            json.put("xiaomiId", UserSession.getInstance(context).loadProfile().getUserId());
            json.put("channel", ChannelConfig.getChannelId());
            // The device fields and the catagory key are always sent as empty strings.
            json.put("deviceBssid", "");
            json.put("deviceModule", "");
            json.put("deviceVersion", "");
            // Both type codes are constants sent with every feedback item.
            json.put("type", 3);
            json.put("appType", 1);
            json.put("appVersion", getAppVersion());
            json.put("contact", contact);
            json.put("catagory", "");
            json.put("content", content);
            AppConfigs.Interfaces interfaces = AppConfigManager.getInstance(context).getAppConfigs().interfaces;
            getHttpService().post(interfaces.host + interfaces.userFeedbackPath,
                            buildSignedBody(json.toString()),
                            this
            );

        } catch (JSONException e) {
            // A JSON error is logged and nothing is posted.
            LogUtil.error(TAG, e);
        }
    }

    public Boolean checkResponse(JSONObject json) {
        return true;
    }

    @Override
    public Object parseResponse(JSONObject json) {
        return checkResponse(json);
    }

    /**
     * Takes versionName and keeps only the part before the first plus sign, so 1.2.3+45 becomes
     * 1.2.3 and a name without a plus comes back whole. If the package lookup fails, it returns an
     * empty string.
     */
    private String getAppVersion() {
        PackageManager packageManager = context.getPackageManager();
        String version = "";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }
}
