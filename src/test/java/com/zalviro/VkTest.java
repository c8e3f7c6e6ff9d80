/*
 * Tests of the VK features: inviting friends, posting a recipe to the wall, and the wall
 * recommendation that unlocks paid tips. VKApiServer holds the users, friends, messages and wall
 * posts that the tests seed and then read back; setUp makes user 1 the device's signed-in user.
 * Each VK screen starts the sign-in screen for a result, and signedIn and signIn run that screen
 * and hand its result back before the test goes on. The paid flags in PaidProperties are checked
 * before and after each action.
 */
package com.zalviro;

import static com.zalviro.StartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.VKOpenAuthActivity;
import com.vk.sdk.api.VKApiServer;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.zalviro.social.vk.VKMainActivity;
import com.zalviro.social.vk.VKWalRecommendActivity;
import com.zalviro.social.vk.VKWallPostActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VK: invites to friends, a recipe shared to the wall, the recommendation that unlocks tips. */
@RunWith(RobolectricTestRunner.class)
public class VkTest {

	/**
	 * Every wall post attaches this store link after its photo.
	 */
	static final String STORE = "http://play.google.com/store/apps/details?id=com.zalviro";
	private Context app;

	@Before
	public void setUp() {
		Device.freshInstall();
		app = RuntimeEnvironment.getApplication();
		VKApiServer.addUser(1, "Иван", "Петров");
		VKApiServer.setDeviceUser(1);
	}

	@Test
	public void invitesGoToTheChosenFriendsTwentyTurnAdsOffAndANonMemberIsOfferedTheGroup() throws Exception {
		// The three friends get ids 2, 3 and 4, in this order.
		String[][] friends = { { "Анна", "Смирнова" }, { "Олег", "Козлов" }, { "Мария", "Иванова" } };
		for (int i = 0; i < friends.length; i++) {
			VKApiServer.addUser(2 + i, friends[i][0], friends[i][1]);
			VKApiServer.addFriends(1, 2 + i);
		}
		// Starting from 18 sent messages, the two invites below bring the count to 20; ads are
		// still on before the send and off after it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("messagesCount", 18).commit();
		Activity home = Device.launch();
		nextStarted();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_advoff));
		// The free option of the ads-off offer leads to VKMainActivity, which needs a sign-in
		// first.
		Device.follow().findViewById(R.id.paidFree).performClick();
		VKMainActivity vk = signedIn(VKMainActivity.class);

		// User 1 is not a group member, so a join offer appears, and accepting it makes
		// groups.isMember answer 1.
		Dialog join = ShadowDialog.getLatestDialog();
		assertNotNull("the join offer", join);
		join.findViewById(R.id.testDialogYesButton).performClick();
		assertEquals(1, call("groups.isMember", "group_id", "58755305", "user_id", "1").getInt("response"));

		ListView contacts = (ListView) vk.findViewById(R.id.contacts);
		Device.layout(contacts);
		assertEquals("[Анна Смирнова, Олег Козлов, Мария Иванова]", Device.texts(contacts).toString());
		// Checking all selects the three friends, and tapping row 1 (Олег) unselects him, so 2 are
		// chosen and id 3 gets nothing.
		vk.findViewById(R.id.inviteCheckAll).performClick();
		Device.tapRow(contacts, 1);
		vk.findViewById(R.id.inviteSend).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith("Выбрано друзей: 2"));
		assertTrue(PaidProperties.isAdvOn(app));
		// On this confirm dialog the negative button is the one that sends the invites.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();

		String invite = app.getString(R.string.inviteAlert_message);
		for (long id = 2; id <= 4; id++) {
			List<JSONObject> got = VKApiServer.messagesTo(id);
			assertEquals(id == 3 ? 0 : 1, got.size());
			if (id != 3) {
				assertEquals(invite, got.get(0).getString("message"));
				assertEquals(1, got.get(0).getLong("from_id"));
			}
		}
		assertFalse(PaidProperties.isAdvOn(app));
		// After the invites are sent, the home screen is started.
		assertEquals(RecieptsActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Offline, pressing send shows the VK connection warning instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		vk.findViewById(R.id.inviteSend).performClick();
		assertEquals(app.getString(R.string.warn_inetconnectionVK_text), StartTest.dialogText(R.id.testsDialogTitle));
	}

	@Test
	public void aRecipeIsPreviewedAndPostedToTheWallWithItsPicture() throws Exception {
		PaidProperties.updatePremiumOn(app);
		Activity details = Device.openRecipe(0, 0, 0);
		details.findViewById(R.id.vkShare).performClick();
		// The share button and the share menu item start the same screen, and the intent carries
		// the recipe's VK photo id.
		Intent share = nextStarted();
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		Intent item = nextStarted();
		assertEquals(share.getComponent(), item.getComponent());
		assertEquals("photo-58755305_2", item.getStringExtra("imageVkUrl"));
		VKWallPostActivity wall = signedIn(VKWallPostActivity.class, share);

		String preview = ((TextView) wall.findViewById(R.id.wallReciept)).getText().toString();
		// The preview holds the title, the ingredient lines, and then the steps after a blank
		// line.
		assertTrue(preview, preview.startsWith("Борщ:\n\nГовядина: 300 гр.\nСвекла: 1 шт."));
		assertTrue(preview.contains("\n\nСварить бульон из говядины."));
		wall.findViewById(R.id.wallSend).performClick();

		List<JSONObject> posts = VKApiServer.wallOf(1);
		assertEquals(1, posts.size());
		String message = posts.get(0).getString("message");
		// The posted text upper-cases the title, mentions the group, and marks the ingredient and
		// step sections with checks and dashes.
		assertTrue(message, message.startsWith("БОРЩ @club58755305 ( и другие рецепты)\n\n✔ Ингредиенты:\n- Говядина: 300 гр.\n- Свекла"));
		assertTrue(message.contains("✔ Как готовить:\n- Сварить бульон из говядины.\n- Добавить"));
		// Attachments list the photo first and then the store link, separated by a comma.
		assertEquals("photo-58755305_2," + STORE, posts.get(0).getString("attachments"));
		assertEquals(app.getString(R.string.warn_sendwall_text), StartTest.dialogText(R.id.testsDialogTitle));
	}

	@Test
	public void theFreeTipsOfferPostsTheRecommendationAndUnlocksTips() throws Exception {
		// Tapping the tips area of recipe (1, 0, 0) opens the paid-tips offer, type 2.
		Activity details = Device.openRecipe(1, 0, 0);
		details.findViewById(R.id.detailsTipsContainer).performClick();
		Activity offer = Device.follow();
		assertEquals(2, offer.getIntent().getIntExtra("type", -1));
		assertEquals(app.getString(R.string.tipsPay_activity_title), text(offer, R.id.paidTitle));
		assertEquals(app.getString(R.string.tipsPay_activity_free), text(offer, R.id.paidFree));
		assertFalse(PaidProperties.isPaidTipsOn(app));
		offer.findViewById(R.id.paidFree).performClick();
		// The free option starts sign-in straight from the offer, so signIn runs on the offer
		// itself.
		signIn(offer);

		List<JSONObject> posts = VKApiServer.wallOf(1);
		assertEquals(1, posts.size());
		assertEquals(app.getString(R.string.wallRecommendation), posts.get(0).getString("message"));
		// The recommendation attaches photo _1, while the recipe post uses _2.
		assertEquals("photo-58755305_1," + STORE, posts.get(0).getString("attachments"));
		assertTrue(PaidProperties.isPaidTipsOn(app));
		assertTrue(offer.isFinishing());
		assertEquals(app.getString(R.string.pay_activity_vk_ok), ShadowToast.getTextOfLatestToast());

		// the paid-tips dialog of the details screen (nothing in the app opens it) recommends through
		// its own screen, posted an hour ahead
		((RecieptDetailsActivity) details).showPaidTipsDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.testDialogYesButton).performClick();
		VKWalRecommendActivity recommend = signedIn(VKWalRecommendActivity.class);
		assertEquals(app.getString(R.string.wallRecommendation), text(recommend, R.id.wallReciept));
		recommend.findViewById(R.id.wallSend).performClick();
		assertEquals(2, VKApiServer.wallOf(1).size());
		// publish_date is in seconds; being more than now + 3500 places the post about an hour
		// (3600 s) ahead, with some margin.
		assertTrue(VKApiServer.wallOf(1).get(1).getLong("publish_date") > System.currentTimeMillis() / 1000 + 3500);
		assertEquals(app.getString(R.string.warn_sendwallrecommend_text), StartTest.dialogText(R.id.testsDialogTitle));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Uses the next started intent as the screen to sign in on.
	 */
	private static <T extends Activity> T signedIn(Class<T> cls) {
		return signedIn(cls, nextStarted());
	}

	/** Starts a VK screen, signs in through the sign-in screen it opens, and comes back to it. */
	private static <T extends Activity> T signedIn(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		signIn(controller.get());
		// Pausing and resuming makes the screen go through its resume path again after sign-in,
		// and idling runs the work it posts.
		controller.pause().resume();
		Device.idle();
		return controller.get();
	}

	private static void signIn(Activity activity) {
		// The VK screen started the sign-in screen for a result; its request intent is reused to
		// build that screen.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity auth = Robolectric.buildActivity(VKOpenAuthActivity.class, request).create().get();
		// The sign-in screen is only created; its result code and intent are delivered back as the
		// answer to the request.
		shadowOf(activity).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		Device.idle();
	}

	/**
	 * Returns whatever onComplete stored, which is null if the listener has not run by the time
	 * executeWithListener returns.
	 */
	private static JSONObject call(String method, Object... params) {
		final JSONObject[] res = new JSONObject[1];
		new VKRequest(method, VKParameters.from(params)).executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				res[0] = response.json;
			}
		});
		return res[0];
	}
}
