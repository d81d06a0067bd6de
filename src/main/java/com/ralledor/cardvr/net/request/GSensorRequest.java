/*
 * Sends the device a new G-sensor value and reports through the callback whether the device
 * answered OK.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class GSensorRequest extends BaseRequest {
    /**
     * Call after construction; value goes into the URL unchanged, and the call goes through
     * requestWithCache, not sendRequest as the exit requests use.
     */
    public void sendRequest(String value) {
        URL url = ApiUrls.gSensorUrl(context, value);
        // A null URL is sent as an empty string instead of aborting, so the callback still fires
        // with some outcome.
        getService().requestWithCache(url != null ? url.toString() : "", this, false, false, false);
    }

    public GSensorRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String response) {
        // The parsed result is a Boolean rather than the reply text.
        return isOkResponse(response);
    }

    public Boolean isOkResponse(String response){
        // Only a reply beginning "0", newline, "OK", newline counts as success. BaseRequest has
        // already turned 701 and null replies into errors.
        return response != null && response.startsWith("0\nOK\n");
    }
}
