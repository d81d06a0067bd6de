/*
 * Sends the device a new LCD power value and turns its reply into a Boolean success flag for the
 * callback.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class LcdPowerRequest extends BaseRequest {
    /**
     * value is handed to ApiUrls.lcdPowerUrl as given; nothing here checks it against the values
     * the device accepts.
     */
    public void sendRequest(String value) {
        URL url = ApiUrls.lcdPowerUrl(context,value);
        // An empty string stands in for a null URL, so the request is still issued and the
        // callback still answered.
        getService().requestWithCache(url != null ? url.toString() : "", this, false, false, false);
    }

    public LcdPowerRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String response) {
        // Parsing is only the prefix check below; no other part of the reply is read.
        return isOkResponse(response);
    }

    public Boolean isOkResponse(String response){
        // Success means the reply begins with status 0 followed by an OK line. Every other
        // non-null reply maps to false.
        return response != null && response.startsWith("0\nOK\n");
    }
}
