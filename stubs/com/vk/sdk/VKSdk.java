// Stand-in for VK SDK 1.x VKSdk: sign-in through the stand-in screen VKOpenAuthActivity; the session is
// kept in memory and in SharedPreferences of the current activity's application (see VKUIHelper).
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class VKSdk {

	public static final int VK_SDK_REQUEST_CODE = 61992;

	static final String PREFS_NAME = "vk_sdk_stand_in_session";
	static final String PREF_USER_ID = "user_id";

	private static VKSdkListener listener;
	private static String appId;
	private static VKAccessToken accessToken;

	private VKSdk() {
	}

	public static void initialize(VKSdkListener sdkListener, String vkAppId) {
		listener = sdkListener;
		appId = vkAppId;
	}

	/** Restores the sign-in stored earlier for this application; no stored sign-in means signed out. */
	public static boolean wakeUpSession() {
		SharedPreferences prefs = sessionPrefs();
		if (prefs == null) {
			return accessToken != null;
		}
		String userId = prefs.getString(PREF_USER_ID, null);
		accessToken = (userId == null) ? null : new VKAccessToken(userId);
		return accessToken != null;
	}

	public static boolean isLoggedIn() {
		return accessToken != null;
	}

	public static VKAccessToken getAccessToken() {
		return accessToken;
	}

	/** Opens the stand-in sign-in screen from the current activity; its answer comes back to onActivityResult. */
	public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
		Activity activity = VKUIHelper.getTopActivity();
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(activity, VKOpenAuthActivity.class);
		activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
	}

	static VKSdkListener getListener() {
		return listener;
	}

	/** Called by VKUIHelper when the sign-in screen signed a user in. */
	static void setSignedIn(String userId) {
		accessToken = new VKAccessToken(userId);
		SharedPreferences prefs = sessionPrefs();
		if (prefs != null) {
			prefs.edit().putString(PREF_USER_ID, userId).commit();
		}
		if (listener != null) {
			listener.onReceiveNewToken(accessToken);
		}
	}

	private static SharedPreferences sessionPrefs() {
		Activity activity = VKUIHelper.getTopActivity();
		if (activity == null) {
			return null;
		}
		Context app = activity.getApplicationContext();
		return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
