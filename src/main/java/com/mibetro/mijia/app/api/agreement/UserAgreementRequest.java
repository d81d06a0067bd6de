/*
 * Asks the agreement endpoint for the current agreement version for a user. It posts the user id
 * and channel id as a signed body to the configured host plus path, and returns the version number
 * read from the reply.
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

public class UserAgreementRequest extends BaseRequest {


    public UserAgreementRequest(Context context, ResponseCallback callback) {
        super(context, callback);
    }

    public void requestUserAgreement(String userId) {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("xiaomiId", userId);
            postBody.put("channel", ChannelConfig.getChannelId());

            AppConfigs.Interfaces interfaces = AppConfigManager.getInstance(context).getAppConfigs().interfaces;
            getHttpService().post(interfaces.host + interfaces.getUserAgreement,
                    buildSignedBody(postBody.toString()),
                    this
            );
        } catch (JSONException e) {
            // On a JSON error only the stack trace is printed and no request goes out.
            e.printStackTrace();
        }
    }

    /**
     * Reads agreementVersion inside resultBodyObject; optInt gives 0 when the key is absent or not
     * a number, so a reply without a version reads as version 0.
     */
    public Integer parseAgreementVersion(JSONObject json) {
        return json.optJSONObject("resultBodyObject").optInt("agreementVersion");
    }

    @Override
    public Object parseResponse(JSONObject json) {
        return  parseAgreementVersion(json);
    }
}
