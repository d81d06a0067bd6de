/*
 * Tells the device to leave live view and hands the callback a Boolean that is true only for an
 * exact OK reply.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class LiveExitRequest extends BaseRequest {

    public LiveExitRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String content) {
        return checkResponse(content);
    }

    public void start() {
        // Goes through sendRequest rather than the requestWithCache used by the settings requests.
        URL url = ApiUrls.getLiveExitUrl(context);
        getService().sendRequest(url != null ? url.toString() : "", this, false, false, false);
    }


    /**
     * Uses equals, so a reply with anything after the OK line counts as failure.
     */
    public Boolean checkResponse(String content) {
        return (content != null && content.equals("0\nOK\n"));
    }
}
