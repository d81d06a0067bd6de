/*
 * Requests the URL from ApiUrls.getRtspAvUrl and hands on the Camera.Preview.RTSP.av value of the
 * reply as an Integer.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;
import android.text.TextUtils;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class RtspAvRequest extends BaseRequest {

    public RtspAvRequest(Context context, Callback<Integer> callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String content) {
        return parseAvValue(content);
    }

    public void start() {
        URL url = ApiUrls.getRtspAvUrl(context);
        getService().sendRequest(url != null ? url.toString() : "", this, false, false, false);
    }

    /**
     * Null when the body is empty or lacks the 0\nOK\n prefix; a line Camera.Preview.RTSP.av=1
     * gives 1. A missing key or a non-numeric value throws instead of returning null.
     */
    public Integer parseAvValue(String content) {
        String AVSTR="Camera.Preview.RTSP.av=";
        String endStr=System.getProperty("line.separator");
        return !TextUtils.isEmpty(content)&&content.startsWith("0\nOK\n")? Integer.valueOf(content.split(AVSTR)[1].split(endStr)[0]):null;
    }

}
