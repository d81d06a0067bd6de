/*
 * Base for requests whose replies arrive as strings: onResponse casts the reply and passes it to
 * handleResponse, which sends it either through the subclass's parseResponse to the callback or to
 * onError. Both paths stop silently once isDetached reports true. It reports true when the
 * detached flag is set, the context is null, or the context is a destroyed Activity. The error
 * text is read from resources once in the constructor and replaces empty error messages.
 */
package com.ralledor.cardvr.net.request;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.mibetro.midrive.base.service.HttpRequester;
import com.mibetro.midrive.base.service.ServiceFactory;
import com.mibetro.midrive.base.service.settings.Configurable;
import com.mibetro.midrive.base.util.LogUtil;
import com.ralledor.cardvr.R;
import com.ralledor.cardvr.net.Callback;

public abstract class BaseRequest<T> implements Configurable {
    private boolean enabled = false;
    private boolean paused;
    private String version = "V1";

    /**
     * Read by isDetached, getService and getTag, so clearing it to null makes every later reply be
     * ignored.
     */
    public Context context;
    private boolean detached;
    protected Callback callback;
    private String errorText;

    @Override
    public void onResponse(Object param) {
        handleResponse((String) param);
    }

    public BaseRequest(Context context, Callback<T> callback) {
        this.context = context;
        this.callback = callback;
        try {
            // A null context makes this throw; the catch lets construction finish with errorText
            // left null.
            errorText = context.getString(R.string.midr_v1_net_error);
        } catch (Exception ex) {
        }
    }

    @TargetApi(17)
    public boolean isDetached() {
        // Activity.isDestroyed exists only from API 17, hence the version check before the cast.
        return detached || context == null ||
                (Build.VERSION.SDK_INT >= 17 && context instanceof Activity && ((Activity) context).isDestroyed());
    }

    public void handleResponse(String response) {
        if (isDetached()) {
            return;
        }
        LogUtil.debug(String.valueOf(response));
        // A reply beginning with "701\n" becomes error -3, a null reply becomes error -4, and any
        // other reply is parsed.
        if (response != null && response.startsWith("701\n")) {
            onError(-3, errorText);
        } else if (response != null) {
            if (callback != null) {
                // parseResponse runs only when a callback is set.
                callback.onSuccess(parseResponse(response));
            }
        } else {
            onError(-4, errorText);
        }
    }

    @Override
    public void onError(int errorCode, String errorInfo) {
        if (isDetached()) {
            return;
        }
        if (callback != null) {
            // A null or empty message is replaced by errorText, so the callback normally gets
            // readable text.
            if (TextUtils.isEmpty(errorInfo)) {
                errorInfo = errorText;
            }

            callback.onError(errorCode, errorInfo);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public HttpRequester getService() {
        return ServiceFactory.getHttpRequester(context);
    }


    @Override
    public String getTag() {
        // Holds the Activity's simple class name, or null for any other context such as the
        // application context.
        String tag = null;
        if (context instanceof Activity) {
            tag = ((Activity) context).getClass().getSimpleName();
        }
        return tag;
    }

    public abstract T parseResponse(String response);
}
