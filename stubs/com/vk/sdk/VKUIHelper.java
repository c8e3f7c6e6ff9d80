// Stand-in for VK SDK 1.x VKUIHelper: remembers the current activity and takes the sign-in screen's result.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKUIHelper {

	private static Activity topActivity;

	private VKUIHelper() {
	}

	public static void onCreate(Activity activity) {
		topActivity = activity;
	}

	public static void onResume(Activity activity) {
		topActivity = activity;
	}

	public static void onDestroy(Activity activity) {
		if (topActivity == activity) {
			topActivity = null;
		}
	}

	/** Only VKSdk.VK_SDK_REQUEST_CODE is handled: a user id signs in, anything else is access denied. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != VKSdk.VK_SDK_REQUEST_CODE) {
			return;
		}
		String userId = (data == null) ? null : data.getStringExtra(VKOpenAuthActivity.EXTRA_USER_ID);
		if (resultCode == Activity.RESULT_OK && userId != null) {
			VKSdk.setSignedIn(userId);
		} else {
			VKSdkListener listener = VKSdk.getListener();
			if (listener != null) {
				listener.onAccessDenied(new VKError("User denied your request"));
			}
		}
	}

	static Activity getTopActivity() {
		return topActivity;
	}
}
