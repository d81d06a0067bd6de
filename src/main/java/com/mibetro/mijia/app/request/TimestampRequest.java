/*
 * Fetches the server's current time by posting an empty form to the timestamp endpoint, then hands
 * it to the callback as a Long.
 */
package com.mibetro.mijia.app.request;

import android.content.Context;

import com.mibetro.mijia.app.model.AppConfigs;
import com.mibetro.mijia.app.service.AppConfigManager;

import java.util.Map;

import org.json.JSONObject;

public class TimestampRequest extends BaseRequest<Long> {


    public TimestampRequest(Context context, ResponseCallback<Long> callback) {
        super(context, callback);
    }

    public void requestTimestamp() {
        // createParams returns a new empty map, so the form carries no fields.
        Map<String, String> map = createParams();
        AppConfigs.Interfaces interfaces = AppConfigManager.getInstance(context).getAppConfigs().interfaces;
        getHttpService().postForm(interfaces.host + interfaces.tsPath, map, this);

    }

    public Long parseTimestamp(JSONObject response) {
        // optLong gives the -1 fallback when resultBodyObject is missing or not numeric, so
        // callers must treat -1 as no timestamp.
        Long timestamp = -1L;
        try {
            timestamp = response
                    .optLong("resultBodyObject", -1L);
        } catch (Exception e) {
        }
        return timestamp;
    }

    @Override
    public Long parseResponse(JSONObject jsonObject) {
        return parseTimestamp(jsonObject);
    }
}
