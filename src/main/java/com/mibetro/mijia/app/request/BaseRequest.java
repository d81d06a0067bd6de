/*
 * Base for JSON API requests. Subclasses build a body and post it through the shared
 * HttpRequester, passing themselves as the Configurable listener, then turn a successful reply
 * into a typed result. Replies arrive at onResponse, and handleResponse reads the HttpResponse
 * envelope to choose between parseResponse plus the callback's onSuccess, or onError. Nothing
 * reaches the callback once the context is null or its Activity has gone, and error code 500001
 * ends the user session instead. buildSignedBody encrypts a body with the server public key from
 * manifest meta-data and signs it with a timestamp and a salt.
 */
package com.mibetro.mijia.app.request;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.service.HttpRequester;
import com.mibetro.midrive.base.service.ServiceFactory;
import com.mibetro.midrive.base.service.settings.Configurable;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.base.util.RsaUtils;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.model.HttpResponse;
import com.mibetro.mijia.app.service.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<T> implements Configurable {

    private static final String logTag = BaseRequest.class.getSimpleName();

    protected ResponseCallback<T> callback;

    /**
     * May be an Activity, in which case it also provides the request tag and lets a destroyed
     * screen suppress callbacks.
     */
    public Context context;

    // 该请求是否取消了
    private boolean cancelled;
    private boolean paused = false;
    private String apiVersion = "V1";

    public BaseRequest(Context context, ResponseCallback<T> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * True for a null context, or for an Activity that is destroyed (API 17 and up) or finishing
     * (older releases, which lack isDestroyed); any context that is not an Activity counts as
     * available.
     */
    public boolean isContextUnavailable() {
        if (context == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (context instanceof Activity) {
                return ((Activity) context).isDestroyed();
            }
        } else if (context instanceof Activity) {
            return ((Activity) context).isFinishing();
        }
        return false;
    }

    public void handleResponse(JSONObject response) {
        if (isContextUnavailable()){
            return;
        }
        LogUtil.debug(String.valueOf(response));
        int errorCode;
        // Default text for replies that carry no server message, such as a missing reply.
        String errorMsg = context.getString(R.string.net_error);
        if (response != null) {
            // fastjson reparses the reply only to read the envelope's error fields; parseResponse
            // still receives the original JSONObject.
            HttpResponse httpResponse = JSON.parseObject(response.toString(), HttpResponse.class);
            if (httpResponse != null && !httpResponse.isError()) {
                if (callback != null) {
                    // Reached only for a non-error envelope; with a null callback the body is
                    // never parsed.
                    T res = parseResponse(response);
                    callback.onSuccess(res);
                }
                return;
            } else if (httpResponse != null) {
                errorCode = httpResponse.getErrorCode();
                errorMsg = httpResponse.getErrorMessage();
            } else {
                // -4 is used both for a missing reply and for an envelope that parsed to null,
                // paired with the net_error text.
                errorCode = -4;
            }
        } else {
            errorCode = -4;
        }
        onError(errorCode, errorMsg);

    }

    @Override
    public void onResponse(Object obj) {
        handleResponse((JSONObject) obj);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Code 500001 triggers the expired-session logout and is never passed to the callback,
        // even while the context is still available.
        if (errorCode == 500001) {
            UserSession.getInstance(context).logoutExpired();
        } else if (!isContextUnavailable()) {
            if (callback != null) {
                callback.onError(errorCode, errorMessage);
            }
        }

    }

    @Override
    public void setPaused(boolean pause) {
        this.cancelled = pause;
    }

    public Map<String, String> createParams() {
        return new HashMap<>();
    }

    public HttpRequester getHttpService() {
        return ServiceFactory.getHttpRequester(context);
    }

    @Override
    public String getTag() {
        // Returns null for contexts that are not Activities, so such requests carry no tag.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.getClass().getSimpleName();
        }

        return null;
    }

    public abstract T parseResponse(JSONObject response);

    /**
     * A string of the application's manifest meta-data, such as the server's public key; null when
     * it is absent.
     */
    protected String readMetaData(String name) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String buildSignedBody(String origin) throws JSONException {
        // Shifts the local clock by the server offset: with serverTimeOffset 500 and a local time
        // of 1000500, ts is "1000000".
        String ts = String.valueOf(System.currentTimeMillis() - ChannelConfig.serverTimeOffset);
        String body = "";
        try {
            body = RsaUtils.encryptByPublicKey(origin, readMetaData("MIDRIVE_SERVER_PUBLIC_KEY"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The signature input is the encrypted body, then ts, then the salt. If encryption threw,
        // body stays empty, so only ts and the salt are signed.
        String signature = body + ts + readMetaData("MIDRIVE_SIGN_SALT");
        JSONObject bodyJsonObject = new JSONObject();
        bodyJsonObject.put("body", body);
        bodyJsonObject.put("ts", ts);
        bodyJsonObject.put("signature", NetworkUtils.md5Hex(signature));
        return bodyJsonObject.toString();
    }
}
