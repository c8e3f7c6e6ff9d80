/*
 * Builds a VK wall post from a recipe passed in Intent extras ("title", "reciept", "description"
 * and an optional "imageVkUrl"), shows a preview, and posts it to the logged-in user's wall
 * through the VK SDK. onCreate initializes the SDK with sdkListener, wires Back and Send, and
 * either loads a banner ad or collapses the ad area. onResume starts authorization with sMyScope
 * or, once logged in, shows the buttons and runs a group-membership check that may offer a join
 * dialog. The preview in setupUI and the posted text in sendClick are built separately from the
 * same extras, with different formatting. Request replies are only logged, except for the
 * membership check.
 */
package com.zalviro.social.vk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zalviro.PaidProperties;
import com.zalviro.R;
import com.zalviro.Utility;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKRequest.VKRequestListener;
import com.vk.sdk.api.VKResponse;

import java.io.IOException;

import org.json.JSONException;

public class VKWallPostActivity extends Activity {

	/**
	 * Scopes requested both on first authorization in onResume and again when onTokenExpired
	 * fires.
	 */
	private static String sMyScope[] = new String[] { "friends", "wall", "messages", "groups" };

	/**
	 * Set in setupUI and toggled by showButtons, so they must exist before onResume calls it.
	 */
	TextView backButton;
	TextView sendButton;

	/**
	 * A captcha opens the SDK's captcha dialog, an expired token reauthorizes with the same
	 * scopes, and a denial shows the error message. New and accepted tokens are left to the next
	 * onResume.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
		@Override
		public void onCaptchaError(VKError captchaError) {
			new VKCaptchaDialog(captchaError).show();
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			VKSdk.authorize(sMyScope, false, false);
		}

		@Override
		public void onAccessDenied(final VKError authorizationError) {
			new AlertDialog.Builder(VKWallPostActivity.this).setMessage(authorizationError.errorMessage).show();
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
		}

	};

	private View.OnClickListener backClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Utility.trackAction(getBaseContext(), "vk", "vk_share_cancel", "vk");
			finish();
		}
	};

	/**
	 * Builds the post before the connectivity check. Each newline in the ingredient and step texts
	 * becomes a new "- " bullet. For example, title "Soup", reciept "salt\nwater" and description
	 * "boil\nserve" give "SOUP", the fixed mention line, then "- salt\n- water" under the first
	 * heading and "- boil\n- serve" under the second, then the postscript.
	 */
	private View.OnClickListener sendClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String recipeTitle = getIntent().getExtras().getString("title");
			String reciept = getIntent().getExtras().getString("reciept");
			String description = getIntent().getExtras().getString("description");

			String message = recipeTitle.toUpperCase()
					+ " @club58755305 ( и другие рецепты)\n\n✔ Ингредиенты:\n- "
					+ reciept.replace("\n", "\n- ")
					+ "\n\n✔ Как готовить:\n- "
					+ description.replace("\n", "\n- ") + "\n\n✔ " + getString(R.string.wallPostscription);
			if (isOnline()) {
				Utility.trackAction(getBaseContext(), "vk", "vk_share_send", "vk");

				// The image is attached only when the "imageVkUrl" key is present. Otherwise the
				// one-argument overload posts with just the store link.
				if (getIntent().getExtras().containsKey("imageVkUrl")) {
					sendMessage(message, getIntent().getExtras().getString("imageVkUrl"));
				} else {
					sendMessage(message);
				}
				// The dialog follows the queued request at once and its OK closes the screen,
				// whatever the post's eventual result.
				showWarnDialog(getString(R.string.warn_sendwall_text), getResources().getDrawable(R.drawable.smile_happy), true);
			} else {
				noInternetToast();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vk_wall);

		// Registers this activity with the SDK's UI helper before initialization and session
		// wake-up, so SDK dialogs and login screens have a host.
		VKUIHelper.onCreate(this);
		VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");

		VKSdk.wakeUpSession();
		try {
			setupUI();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Without ads, hiding the ad block and shadow and zeroing the main container's margins
		// lets the recipe area fill the screen. The cast assumes a LinearLayout parent in vk_wall.
		if (PaidProperties.isAdvOn(this)) {
			AdView adv = (AdView) findViewById(R.id.details);
			adv.setAdUnitId(getString(R.string.admob_banner_id));
			AdSize adSize = AdSize.BANNER;
			adv.setBackgroundResource(R.drawable.sys_adv_gradient);
			AdRequest adRequest = new AdRequest.Builder().build();
			adv.setAdSize(adSize);
			adv.loadAd(adRequest);
		} else {
			LinearLayout advertBlock = (LinearLayout) findViewById(R.id.AdvertContainer);
			advertBlock.setBackgroundColor(Color.parseColor("#EBAC38"));
			advertBlock.setVisibility(View.GONE);
			FrameLayout advertShadpw = (FrameLayout) findViewById(R.id.advShadow);
			advertShadpw.setVisibility(View.GONE);

			FrameLayout mainLayout = (FrameLayout) findViewById(R.id.mainContainer);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
			lp.setMargins(0, 0, 0, 0);
			mainLayout.setLayoutParams(lp);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
		// Runs on every resume, so returning from the login screen either shows the buttons or
		// asks for authorization again. The membership check repeats on each resume.
		if (!VKSdk.isLoggedIn()) {
			VKSdk.authorize(sMyScope, false, false);
		} else {
			showButtons();
			isUserInGroup();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VKUIHelper.onDestroy(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes every activity result to the SDK, which is how the result from its login screen
		// reaches it.
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Utility.trackAction(getBaseContext(), "vk", "vk_share_cancel", "vk");
		finish();

	}

	/**
	 * The preview joins the raw extras with blank lines and adds the postscript. It has none of
	 * the bullets, headings or upper-cased title of the posted text.
	 */
	private void setupUI() throws IOException, JSONException {

		backButton = (TextView) findViewById(R.id.wallBack);
		sendButton = (TextView) findViewById(R.id.wallSend);

		String recipeTitle = getIntent().getExtras().getString("title");
		String reciept = getIntent().getExtras().getString("reciept");
		String description = getIntent().getExtras().getString("description");

		TextView title = (TextView) findViewById(R.id.wallReciept);
		title.setText(recipeTitle + ":\n\n" + reciept + "\n\n" + description + "\n\n" + getString(R.string.wallPostscription));

		backButton.setOnClickListener(backClick);
		sendButton.setOnClickListener(sendClick);

	}

	/**
	 * Delegates with an empty URL, which the two-argument version treats as no image.
	 */
	private void sendMessage(String message) {
		sendMessage(message, "");
	}

	/**
	 * Unlike the recommendation screen, no publish_date is sent. The post targets the logged-in
	 * user's own wall.
	 */
	private void sendMessage(String message, String imageUrl) {

		VKRequest request = new VKRequest("wall.post",
				VKParameters.from("owner_id", VKSdk.getAccessToken().userId, "friends_only", "0", "from_group", "0", "message", message),
				VKRequest.HttpMethod.POST);

		// the image, if any, goes before the store link
		request.addExtraParameter("attachments",
				(imageUrl != null && !imageUrl.equals("") ? imageUrl + "," : "") + "http://play.google.com/store/apps/details?id=com.zalviro");

		request.executeWithListener(new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Log.d("DBG", "wall.post onComplete" + response.json.toString());
			}

			@Override
			public void onError(VKError error) {

				Log.d("DBG", "wall.post onError" + error.errorMessage);
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				Log.d("DBG", "wall.post attemptFailed" + attemptNumber + "/" + totalAttempts);
			}

		});

	}

	void showButtons() {
		if (VKSdk.isLoggedIn()) {
			backButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Treats connecting as online and a null active network as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private void noInternetToast() {
		showWarnDialog(getString(R.string.warn_inetconnectionVK_text), getResources().getDrawable(R.drawable.smile_sad), false);
	}

	/**
	 * Join is attempted only when online, but the dialog closes either way. The close icon records
	 * the refusal before dismissing.
	 */
	private void showJoinGroupDialog() {
		Utility.trackAction(getBaseContext(), "join_group", "joingroup_dialog", "join_group");
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.vk_dialog);

		TextView okButton = (TextView) dialog.findViewById(R.id.testDialogYesButton);
		okButton.setText(this.getString(R.string.vk_dialog_join_btn));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOnline()) {
					Utility.trackAction(getBaseContext(), "join_group", "joingroup_yes", "join_group");
					joinGroup();
				}
				dialog.dismiss();
			}
		});
		ImageView closeButton = (ImageView) dialog.findViewById(R.id.testDialogClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.trackAction(getBaseContext(), "join_group", "joingroup_no", "join_group");
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * The dialog can only come from a successful reply parsed in onComplete; errors and retries
	 * are only logged.
	 */
	protected void isUserInGroup() {
		VKRequest request = new VKRequest("groups.isMember", VKParameters.from("group_id", "58755305", "user_id", VKSdk.getAccessToken().userId));
		request.executeWithListener(new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				try {
					// Only an explicit 0 shows the dialog, and only while the screen is open. Any
					// other value, or a reply without "response", shows nothing.
					int value = response.json.getInt("response");

					if (value == 0 && !isFinishing()) {
						showJoinGroupDialog();
					}
				} catch (JSONException e) {
				}

			}

			@Override
			public void onError(VKError error) {
				Log.d("DBG", "groups.isMember onError" + error.errorMessage);
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				Log.d("DBG", "groups.isMember attemptFailed" + attemptNumber + "/" + totalAttempts);
			}
		});

	}

	/**
	 * Outcome is only logged, so a failed join leaves the user a non-member and the dialog can
	 * return on the next resume.
	 */
	protected void joinGroup() {

		VKRequest request = new VKRequest("groups.join", VKParameters.from("group_id", "58755305"));
		request.executeWithListener(new VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Log.d("DBG", "groups.join onComplete" + response.json.toString());
			}

			@Override
			public void onError(VKError error) {
				Log.d("DBG", "groups.join onError" + error.errorMessage);
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				Log.d("DBG", "groups.join attemptFailed" + attemptNumber + "/" + totalAttempts);
			}
		});

	}

	/**
	 * With finishActivity true, OK dismisses the dialog and then finishes the activity; with
	 * false, used when offline, the screen stays open.
	 */
	protected void showWarnDialog(String title, Drawable icon, final boolean finishActivity) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.warn_dialog);

		TextView titleView = (TextView) dialog.findViewById(R.id.testsDialogTitle);
		titleView.setText(title);

		ImageView iconView = (ImageView) dialog.findViewById(R.id.testsDialogIcon);
		iconView.setImageDrawable(icon);

		TextView okButton = (TextView) dialog.findViewById(R.id.testDialogOkButton);
		okButton.setText(this.getString(R.string.warn_sendwall_ok));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (finishActivity) {
					finish();
				}
			}
		});

		dialog.show();
	}
}
