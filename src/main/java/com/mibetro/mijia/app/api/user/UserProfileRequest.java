/*
 * Fetches the account profile by GET from the account URL in the app metadata, with client id and
 * access token as query parameters. It handles the reply itself. Code 0 goes to the callback as a
 * parsed profile carrying the same token; any other code becomes an error code and message.
 */
package com.mibetro.mijia.app.api.user;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.mijia.app.request.BaseRequest;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.model.XiaomiUserProfile;

import org.json.JSONObject;

public class UserProfileRequest extends BaseRequest {

    private String token;

    public UserProfileRequest(Context context, ResponseCallback callback){
        super(context,callback);
    }

    public void fetchProfile(String clientId, String accessToken){
        // Stored for parseProfile, which copies it onto the parsed profile; a later fetch on the
        // same object overwrites it.
        this.token = accessToken;
        String fetchUrl = readMetaData("MIDRIVE_ACCOUNT_URL") + "/user/profile?clientId=" + clientId + "&token=" + accessToken;
        getHttpService().get(fetchUrl, this, false, false);
    }

    @Override
    public void onResponse(Object result) {
        // The raw result must be a JSONObject; any other type throws ClassCastException here.
        handleResponse((JSONObject) result);
    }

    @Override
    public void handleResponse(JSONObject json) {
        // A missing code reads as -1, which is not 0, so it takes the error path.
        int code = json.optInt("code", -1);
        if (code == 0) {
            if (callback != null) {
                callback.onSuccess(parseProfile(json));
            }
        } else {
            // Reading again with default -4 means a reply without a code reaches onError as -4,
            // not -1.
            code = json.optInt("code", -4);
            // Codes 96008, 96009 and 96012 are all reported under the single code 500001.
            if (code == 96008 || code == 96009 || code == 96012) {
                code = 500001;
            }
           // A missing or empty description falls back to "Login fail!".
           onError(code, TextUtils.isEmpty(json.optString("description")) ? "Login fail!" : json.optString("description"));
        }
    }

    public XiaomiUserProfile parseProfile(JSONObject response){
        // Deserializes the data field with fastjson; the token comes from fetchProfile, not from
        // the reply.
        XiaomiUserProfile xiaomiUserProfile = JSON.parseObject(response.optString("data"),XiaomiUserProfile.class);
        xiaomiUserProfile.setToken(token);
        return xiaomiUserProfile;
    }

    @Override
    public Object parseResponse(JSONObject json) {
        return  parseProfile(json);
    }
}
