// Stand-in for VK SDK 1.x VKOpenAuthActivity: the sign-in screen. It signs in the device user of the VK
// server stand-in (VKApiServer.setDeviceUser) at once, or refuses when there is none.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.VKApiServer;

public class VKOpenAuthActivity extends Activity {

	static final String EXTRA_USER_ID = "com.vk.sdk.stand_in.user_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Long userId = VKApiServer.getDeviceUser();
		if (userId != null) {
			Intent data = new Intent();
			data.putExtra(EXTRA_USER_ID, String.valueOf(userId));
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
