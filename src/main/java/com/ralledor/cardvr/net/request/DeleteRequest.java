/*
 * Asks the device to delete one file by path and keeps two flags besides the callback: whether the
 * request has finished and whether the device accepted it. A caller can therefore poll isCompleted
 * and isValid.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.net.Callback;

import java.net.URL;

public class DeleteRequest extends BaseRequest {
    private boolean completed;
    private boolean valid;


    public DeleteRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String content) {
        return parseDeleteResult(content);
    }


    public void startFor(String path) {
        URL url = ApiUrls.getDeleteUrl(context, path);
        getService().sendRequest(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        completed = true;
        valid = false;
        super.onError(errorCode, errorMessage);
    }

    @Override
    public void handleResponse(String content) {
        completed = true;
        super.handleResponse(content);
    }

    public Boolean parseDeleteResult(String response) {
        // Any non-null reply other than the exact text "709\n???\n" counts as an accepted delete.
        valid = (response != null && !response.equals("709\n???\n"));
        return valid;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isValid() {
        return valid;
    }


}
