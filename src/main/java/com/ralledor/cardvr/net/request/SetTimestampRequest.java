/*
 * Asks the device to set its timestamp and reports whether the device answered OK as a Boolean.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class SetTimestampRequest extends BaseRequest {
    /**
     * Takes no argument; ApiUrls.setTimestampUrl builds the whole URL, including whatever time is
     * sent, from the context alone.
     */
    public void sendRequest() {
        URL url = ApiUrls.setTimestampUrl(context);
        // If no URL can be built, an empty string is requested anyway, so the callback receives an
        // error or reply.
        getService().requestWithCache(url != null ? url.toString() : "", this, false, false, false);
    }

    public SetTimestampRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String response) {
        // Delegates to the prefix check, so the result is never null.
        return isOkResponse(response);
    }

    public Boolean isOkResponse(String response){
        // A true result requires the exact prefix "0\nOK\n". Any other status line that reaches
        // here yields false.
        return response != null && response.startsWith("0\nOK\n");
    }
}
