/*
 * Saves the signed-in user's profile as a fastjson string in preferences under user_profile, reads
 * it back, and handles sign-out. Both logout paths run AppHelper.logout, open the login screen in
 * a new task and send a local logout broadcast. The expired path also shows a toast first.
 */
package com.mibetro.mijia.app.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.model.XiaomiUserProfile;
import com.mibetro.mijia.app.ui.activity.login.LoginActivity;
import com.mibetro.mijia.app.util.AppHelper;
import com.mibetro.midrive.base.util.PrefsUtil;
import com.mibetro.midrive.base.util.ToastUtil;

public class UserSession {

	private static UserSession instance;

	private Context context;

	private DatabaseManager databaseManager;

	/**
	 * Builds the shared instance from the application context; the public constructor can still
	 * create others that use the same preferences.
	 */
	public static UserSession getInstance(Context context) {
		if (instance == null) {
			instance = new UserSession(context.getApplicationContext());
		}
		return instance;
	}

	public UserSession(Context context) {
		this.context = context;
		this.databaseManager = DatabaseManager.getInstance(this.context);
	}

	public void saveProfile(XiaomiUserProfile mijiaUserProfile){
		// Replaces any previously saved profile; only one profile is kept.
		PrefsUtil.putValue(context, "user_profile", JSON.toJSONString(mijiaUserProfile));
	}

	public XiaomiUserProfile loadProfile() {
		// Returns null when nothing is saved, so every caller must check before use.
		String mijiaUserProfileStr = (String)PrefsUtil.getValue(context, "user_profile", "");
		if(!TextUtils.isEmpty(mijiaUserProfileStr)){
			return JSON.parseObject(mijiaUserProfileStr, XiaomiUserProfile.class);
		}
		return null;
	}

	public void logout() {
		AppHelper.logout(context, true, null);
		Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context such as the
		// application context held here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Sent through LocalBroadcastManager, so only receivers registered in this app for this
		// action get it.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mibetro.midrive.app.logout"));
	}


	public void logoutExpired() {
		AppHelper.logout(context, true, null);
		// The toast is shown after the local logout and before the login screen opens.
		ToastUtil.show(context.getString(R.string.login_expired));
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.mibetro.midrive.app.logout"));
	}

}
