/*
 * Decides at start-up whether the user is already signed in and, if not, runs sign-in as two
 * chained network calls. signIn's token reply feeds fetchProfile, and the profile it returns is
 * saved before enterHome. Every failure path ends in showSignInError. It undoes what signIn set
 * up: the loading indicator, the disabled button and the hidden error text. The button stays
 * disabled while a request is in flight, so a second tap cannot start a parallel sign-in.
 */
package com.mibetro.mijia.app.ui.activity.login;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.base.service.ServiceFactory;
import com.mibetro.midrive.base.service.settings.Configurable;
import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.mibetro.mijia.app.MiJiaApp;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.api.user.UserProfileRequest;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Launcher. With a saved profile it goes straight on to the home screen. Otherwise the user signs
 * in: the sign-in service at the MIDRIVE_ACCOUNT_URL meta-data issues a token for the user name and
 * password, the profile is fetched with that token and saved, and the home screen opens. A failed
 * step shows its error text on this screen.
 * <p>
 * It is not a mijia BaseActivity: logout opens it and then sends the broadcast that closes those.
 */
public class LoginActivity extends BaseProjectActivity implements View.OnClickListener {

    private EditText userNameInput;
    private EditText passwordInput;
    private Button signInButton;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XiaomiUserProfile profile = UserSession.getInstance(this).loadProfile();
        // A profile with an empty user id counts as signed out, so a blank stored profile still
        // shows the form.
        if (profile != null && !TextUtils.isEmpty(profile.getUserId())) {
            enterHome();
            // Returning before setContentView leaves the view fields null, which is harmless
            // because enterHome has already finished this screen.
            return;
        }

        setContentView(R.layout.activity_login);
        setTitle(R.string.app_name);
        // There is nothing behind the first screen to return to.
        hideReturnButton();
        userNameInput = (EditText) findViewById(R.id.user_name);
        passwordInput = (EditText) findViewById(R.id.password);
        signInButton = (Button) findViewById(R.id.sign_in);
        errorText = (TextView) findViewById(R.id.sign_in_error);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in) {
            // The user name is trimmed of surrounding spaces, but the password is sent exactly as
            // typed.
            signIn(userNameInput.getText().toString().trim(), passwordInput.getText().toString());
        }
    }

    /**
     * POSTs the form fields client_id, username and password to {MIDRIVE_ACCOUNT_URL}/oauth/token,
     * which answers {"access_token":"..."} or {"error":"...","error_description":"..."}, then
     * fetches the profile with the token. The client id is the XIAOMI_APPID meta-data without its
     * first character, as the user centre sends it, so the token is accepted for the profile.
     */
    private void signIn(String userName, String password) {
        errorText.setVisibility(View.GONE);
        // Stays disabled until showSignInError re-enables it; on success the screen finishes
        // instead.
        signInButton.setEnabled(false);
        showLoading();
        // Kept in a final local because the anonymous callback below reads it to send the same
        // client id with the profile request.
        final String clientId = readMetaData("XIAOMI_APPID").substring(1);
        Map<String, String> form = new HashMap<>();
        form.put("client_id", clientId);
        form.put("username", userName);
        form.put("password", password);
        ServiceFactory.getHttpRequester(this).postForm(readMetaData("MIDRIVE_ACCOUNT_URL") + "/oauth/token", form,
                new Configurable() {
                    @Override
                    public String getTag() {
                        // Dropped with this screen's other requests when it stops.
                        return LoginActivity.class.getSimpleName();
                    }

                    @Override
                    public void onResponse(Object value) {
                        JSONObject reply = (JSONObject) value;
                        String token = reply.optString("access_token");
                        // A token wins over any error fields in the same reply. optString gives an
                        // empty string for a missing key, so error_description is shown only when
                        // present, and a reply with neither falls back to the generic network
                        // error text.
                        if (!TextUtils.isEmpty(token)) {
                            fetchProfile(clientId, token);
                        } else if (!TextUtils.isEmpty(reply.optString("error_description"))) {
                            showSignInError(reply.optString("error_description"));
                        } else {
                            showSignInError(getString(R.string.net_error));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Failures reported by the requester carry their own message, which is
                        // shown unchanged.
                        showSignInError(errorMessage);
                    }

                    @Override
                    public void setPaused(boolean paused) {
                    }
                });
    }

    private void fetchProfile(String clientId, String token) {
        UserProfileRequest request = new UserProfileRequest(this, new ResponseCallback<XiaomiUserProfile>() {
            @Override
            public void onSuccess(XiaomiUserProfile profile) {
                hideLoading();
                // Saved before enterHome, so the next launch finds the user signed in and goes
                // straight to home.
                UserSession.getInstance(LoginActivity.this).saveProfile(profile);
                enterHome();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The token is not kept, so after a failed profile fetch the user must sign in
                // again from the start.
                showSignInError(errorMessage);
            }
        });
        request.fetchProfile(clientId, token);
    }

    private void showSignInError(String message) {
        hideLoading();
        signInButton.setEnabled(true);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Brings up the app's services first: the home screen's first request waits on the config
     * that initialize() loads.
     */
    private void enterHome() {
        MiJiaApp.fromContext(this).initialize();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so back from home does not
        // return here.
        finish();
    }

    /**
     * Null when the package lookup fails or the key is absent.
     */
    private String readMetaData(String name) {
        try {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
