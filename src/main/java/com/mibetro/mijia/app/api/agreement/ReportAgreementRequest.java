/*
 * Sends the agreement version a user accepted as a signed POST to the report path from the app
 * configs, and treats any reply as success. The body holds the user id, the channel id and the
 * version. The URL joins the configured host and path. This object goes to the HTTP service as the
 * response handler.
 */
package com.mibetro.mijia.app.api.agreement;

import android.content.Context;

import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.request.BaseRequest;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.model.AppConfigs;
import com.mibetro.mijia.app.service.AppConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAgreementRequest extends BaseRequest {

    public ReportAgreementRequest(Context context, ResponseCallback callback) {
        super(context, callback);
    }

    public void reportUserAgreement(String userId, int version) {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("xiaomiId", userId);
            postBody.put("channel", ChannelConfig.getChannelId());
            postBody.put("agreementVersion", version);

            AppConfigs.Interfaces interfaces = AppConfigManager.getInstance(context).getAppConfigs().interfaces;
            getHttpService().post(interfaces.host + interfaces.reportUserAgreement,
                            buildSignedBody(postBody.toString()),
                            this
            );
        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and nothing is posted, so this method
            // never reaches the callback.
            e.printStackTrace();
        }
    }

    /**
     * Returns true for every reply; the JSON is never inspected.
     */
    public Boolean checkResponse(JSONObject json) {
        return true;
    }

    @Override
    public Object parseResponse(JSONObject json) {
        return  checkResponse(json);
    }
}
