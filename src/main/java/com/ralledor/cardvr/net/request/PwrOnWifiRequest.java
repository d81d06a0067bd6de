/*
 * Sets the device's power-on Wi-Fi option to a given value and reports through the callback
 * whether the device replied OK.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class PwrOnWifiRequest extends BaseRequest {
    /**
     * value is placed into the URL by ApiUrls.pwrOnWifiUrl without any check here.
     */
    public void sendRequest(String value) {
        URL url = ApiUrls.pwrOnWifiUrl(context, value);
        // A null URL is passed on as an empty string rather than skipping the call, so the
        // callback still gets a result.
        getService().requestWithCache(url != null ? url.toString() : "", this, false, false, false);
    }

    public PwrOnWifiRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String response) {
        // The parsed result is TRUE or FALSE, never the reply text.
        return isOkResponse(response);
    }

    public Boolean isOkResponse(String response){
        // True only when the reply starts with status 0 and an OK line. Any other non-null reply,
        // including other codes, gives false.
        return response != null && response.startsWith("0\nOK\n");
    }
}
