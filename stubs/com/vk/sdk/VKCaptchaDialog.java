// Stand-in for VK SDK 1.x VKCaptchaDialog: a plain alert with the error message on the current activity.
package com.vk.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	private final VKError captchaError;

	public VKCaptchaDialog(VKError captchaError) {
		this.captchaError = captchaError;
	}

	public void show() {
		Activity activity = VKUIHelper.getTopActivity();
		if (activity == null) {
			return;
		}
		new AlertDialog.Builder(activity).setMessage(captchaError.errorMessage).show();
	}
}
