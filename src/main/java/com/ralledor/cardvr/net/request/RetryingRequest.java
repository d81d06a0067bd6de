/*
 * Sends a connection request built from ApiUrls.connectionUrl with the argument "30". After each
 * failure it repeats the request 200 ms later, until 30 seconds have passed since scheduleRetry
 * was called. handleResponse maps the reply straight to a Boolean rather than going through
 * parseResponse: one prefix gives true, another gives false, and anything else counts as a
 * failure. Failures go through onError, which either posts another attempt on the handler or, once
 * the window has closed, hands the error to the callback.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mibetro.midrive.base.util.LogUtil;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

/**
 * Repeats the request every 200 ms on failure, for up to 30 seconds after it was started.
 */
public class RetryingRequest extends BaseRequest {
    /**
     * Created with no Looper argument, so it binds to the thread running the constructor, and
     * every retry runs there.
     */
    private Handler handler;
    /**
     * Start of the 30 s retry window; only scheduleRetry sets it, and individual retries do not
     * move it.
     */
    private long lastAttemptTime;
    private RetryPolicy retryPolicy;
    private String networkErrorText;

    @Override
    public void onResponse(Object response) {
        handleResponse((String) response);
    }

    public RetryingRequest(Context context, Callback callback) {
        super(context, callback);
        handler = new Handler();
        // Each attempt gets a 10 s timeout, and Volley makes no retries of its own; retrying is
        // left to onError.
        retryPolicy = new DefaultRetryPolicy(10 * 1000, 0, 1);
        try {
            networkErrorText = context.getString(R.string.midr_v1_net_error);
        } catch (Exception ex) {
        }
    }

    @Override
    public Object parseResponse(String response) {
        return parseResult(response);
    }

    public Boolean parseResult(String response) {
        return null;
    }

    /**
     * Entry point for the request. If it is never called, lastAttemptTime stays 0 and the first
     * error goes straight to the callback.
     */
    public void scheduleRetry() {
        lastAttemptTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                retryRequest();
            }
        });
    }

    @Override
    public void handleResponse(String response) {
        if (isDetached()) {
            return;
        }
        LogUtil.debug(String.valueOf(response));
        if (response != null) {
            if (response.startsWith("701\n")) {
                // Error -3 goes through this class's onError, so it is retried like any other
                // failure.
                onError(-3, networkErrorText);
                return;
            }
            if (response.startsWith("709\n")) {
                if (callback != null) {
                    callback.onSuccess(false);
                }
                return;
            }
            if (response.startsWith("0\nOK\n")) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                return;
            }
        }
        // A null reply or one with no recognised prefix becomes error -4 and is retried.
        onError(-4, networkErrorText);
    }


    @Override
    public void onError(int errorCode, String message) {
        if (isDetached()) {
            return;
        }
        // retry while less than 30 seconds have passed since the request was started
        if (System.currentTimeMillis() < lastAttemptTime + 30 * 1000) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryRequest();
                }
            }, 200);
        } else {
            if (callback != null) {
                message = TextUtils.isEmpty(message) ? networkErrorText : message;
                callback.onError(errorCode, message);
            }
        }
    }

    private void retryRequest() {
        URL url = ApiUrls.connectionUrl(context, "30");
        // A null URL is sent as an empty string.
        getService().requestWithRetry(url != null ? url.toString() : "", this, false, false, false, retryPolicy);
    }
}
