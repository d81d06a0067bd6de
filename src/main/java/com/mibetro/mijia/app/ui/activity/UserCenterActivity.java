/*
 * User center screen. It shows the cached profile at once, then refreshes it from the server with
 * UserProfileRequest and stores the result back into UserSession. appId is read from manifest
 * meta-data in onCreate before showProfile, because the request needs it along with the cached
 * token. Two rows open the device list and the settings screen.
 */
package com.mibetro.mijia.app.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceFactory;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.api.user.UserProfileRequest;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.BaseActivity;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView userIdView;
    private View deviceContainer;
    private View settingContainer;

    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercenter);
        setTitle(R.string.user_center);
        try {
            // Reads the named string meta-data entry and drops its first character before use. If
            // the package lookup throws, appId stays null and is still passed to fetchProfile.
            appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("XIAOMI_APPID").substring(1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        initViews();
        showProfile();
    }

    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        nicknameView = (TextView) findViewById(R.id.name);
        userIdView = (TextView) findViewById(R.id.userid);

        deviceContainer = findViewById(R.id.device_container);
        settingContainer = findViewById(R.id.setting_container);

        deviceContainer.setOnClickListener(this);
        settingContainer.setOnClickListener(this);
    }

    private void showProfile() {
        final UserSession session = UserSession.getInstance(this);
        final ImageDisplayer imageDisplayer = ServiceFactory.getImageDisplayer(this);
        XiaomiUserProfile userProfile = session.loadProfile();
        // Cached values fill the screen first, so it has content while the request is in flight.
        imageDisplayer.displayThumbnail(userProfile.getMiliaoIcon(), avatarView);
        nicknameView.setText(userProfile.getMiliaoNick());
        userIdView.setText(userProfile.getUserId());

        UserProfileRequest request = new UserProfileRequest(this, new ResponseCallback<XiaomiUserProfile>() {
            @Override
            public void onSuccess(XiaomiUserProfile miliaoProfile) {
                // Saved before display, so later loadProfile calls on any screen see the refreshed
                // profile.
                session.saveProfile(miliaoProfile);
                imageDisplayer.displayThumbnail(miliaoProfile.getMiliaoIcon(), avatarView);
                nicknameView.setText(miliaoProfile.getMiliaoNick());
                userIdView.setText(miliaoProfile.getUserId());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Failures are only logged, so the cached profile stays on screen unchanged.
                LogUtil.debug(UserCenterActivity.class.getSimpleName(), "ApiXiaomiUserProfile error: " + errorCode + " | " + errorMessage);
            }
        });
        // The token comes from the cached profile that was loaded before the request started.
        request.fetchProfile(appId, userProfile.getToken());
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.device_container) {
            startActivity(new Intent(this, DeviceListActivity.class));
        } else if (v.getId() == R.id.setting_container) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }
}
