/*
 * Robolectric tests of the paid-offer screens, the purchase flow, the advert banner and the
 * analytics hits these record. Each test starts from a fresh install with no owned products. The
 * tests launch the home screen, drop the help-tips intent that a first launch queues, then tap
 * catalog rows or menu items and follow the activity that starts. Offer screens are told apart by
 * their "type" extra: 0 for the ads-off offer, 1 for premium and 2 for paid tips. Purchase
 * outcomes are read back through the PaidProperties flags.
 */
package com.zalviro;

import static com.zalviro.StartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OwnedSkus;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Paid offers, billing (unpaid, and paid by the test), the advert banner and analytics. */
@RunWith(RobolectricTestRunner.class)
public class PaidTest {

	private Context app;

	@Before
	public void setUp() {
		Device.freshInstall();
		// The owned set lives in a static field, so it is emptied before each test, and again in
		// tearDown, to keep one test's purchase from leaking into the next.
		OwnedSkus.clear();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		OwnedSkus.clear();
	}

	@Test
	public void theOffersShowTheirVariantAndThePremiumOneClosesOnNo() throws Exception {
		Activity home = Device.launch();
		// A first launch queues the help-tips screen; taking it off the queue here means later
		// calls see only intents this test causes.
		nextStarted();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_advoff));
		Activity adv = Device.follow();
		// The -1 default makes a missing extra fail the check instead of passing as 0.
		assertEquals(0, adv.getIntent().getIntExtra("type", -1));
		// The texts under the content frame are compared in order: title, body, buy button, 3-in-2
		// pack, free option.
		assertEquals(texts(R.string.advoff_activity_title, R.string.advoff_activity_text, R.string.tipsPay_activity_buy,
				R.string.advoff_activity_3in2, R.string.advoff_activity_free), Device.texts(adv.findViewById(R.id.content_frame_main)));

		ExpandableListView catalog = (ExpandableListView) home.findViewById(R.id.recieptsContainer);
		// With premium still on after a fresh install, row 0 and then row 1 lead to the premium
		// offer; the last test shows the same taps open the catalog once premium is off.
		Device.tapRow(catalog, 0);
		Device.tapRow(catalog, 1);
		Activity premium = Device.follow();
		assertEquals(1, premium.getIntent().getIntExtra("type", -1));
		assertEquals(texts(R.string.premium_activity_title, R.string.premium_activity_text, R.string.tipsPay_activity_buy,
				R.string.premium_activity_3in2, R.string.premium_activity_cancel), Device.texts(premium.findViewById(R.id.content_frame_main)));
		// On the premium offer this button carries the cancel text, so it closes the screen
		// instead of starting a free route.
		premium.findViewById(R.id.paidFree).performClick();
		assertTrue(premium.isFinishing());
		// Hits are compared as whole maps, so the "main screen" screen name must match as well.
		assertTrue(hits().contains(hit("advert", "adv_activity", "advert")));
		assertTrue(hits().contains(hit("premium", "premium_activity", "premium")));
	}

	@Test
	public void theBannerIsShownAndTrackedLeadsToTheOfferAndHidesWhenAdsAreOff() throws Exception {
		Activity home = Device.launch();
		nextStarted();
		ImageView banner = (ImageView) home.findViewById(R.id.advImage);
		assertEquals(View.VISIBLE, home.findViewById(R.id.AdvertContainer).getVisibility());
		// Showing the banner on a fresh install is itself tracked as an adv_show hit.
		assertTrue(hits().contains(hit("advert", "adv_show", "adv_admitad")));
		banner.performClick();
		// The click hit has to be the newest one, so it is recorded before anything else that is
		// tracked.
		assertEquals(hit("advert", "adv_click", "adv_admitad"), hits().get(hits().size() - 1));
		// The banner starts the ads-off offer (type 0) directly; the intent is only read, not
		// followed.
		Intent offer = nextStarted();
		assertEquals(PaidActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals(0, offer.getIntExtra("type", -1));

		// Going by the checks below, this turns ads off for screens created afterwards.
		PaidProperties.updateAdvOn(app);
		ExpandableListView catalog = (ExpandableListView) home.findViewById(R.id.recieptsContainer);
		Device.tapRow(catalog, 1);
		Device.tapRow(catalog, 2);
		Activity list = Device.follow();
		assertEquals(View.GONE, list.findViewById(R.id.AdvertContainer).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.advShadow).getVisibility());
		// The main container's bottom margin is reset to 0 as well, not only the banner and its
		// shadow hidden.
		assertEquals(0, ((LinearLayout.LayoutParams) list.findViewById(R.id.mainContainerBig).getLayoutParams()).bottomMargin);
	}

	@Test
	public void billingAnswersUnpaidWithTheErrorAndUnlocksNothing() {
		// Each failed purchase shows the "Error: " prefix followed by the billing error string.
		String error = "Error: " + app.getString(R.string.billingError);
		// Types 0 to 2 with both buttons give six purchases, and each one must fail the same way.
		for (int type = 0; type <= 2; type++) {
			Activity offer = Device.start(PaidActivity.class, new Intent(app, PaidActivity.class).putExtra("type", type));
			for (int button : new int[] { R.id.paidBuy, R.id.paid3in2 }) {
				// Resetting first makes sure the latest alert comes from this click and not from
				// the previous iteration.
				ShadowAlertDialog.reset();
				offer.findViewById(button).performClick();
				assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		}
		// After the six failures the flags still hold the fresh-install defaults: ads on, premium
		// on, paid tips off.
		assertTrue(PaidProperties.isAdvOn(app));
		assertTrue(PaidProperties.isPremiumOn(app));
		assertFalse(PaidProperties.isPaidTipsOn(app));
	}

	@Test
	public void aPaidPackUnlocksAllAndAnOwnedProductIsUnlockedAtStart() throws Exception {
		Activity offer = Device.start(PaidActivity.class, new Intent(app, PaidActivity.class).putExtra("type", 2));
		// Owning the pack before the click is what lets the 3-in-2 purchase succeed.
		OwnedSkus.own("zalviro.pack");
		ShadowAlertDialog.reset();
		offer.findViewById(R.id.paid3in2).performClick();
		// No alert at all means the purchase raised no error.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(PaidProperties.isAdvOn(app));
		assertFalse(PaidProperties.isPremiumOn(app));
		assertTrue(PaidProperties.isPaidTipsOn(app));

		// Removing the stored flags forces the next launch to derive them again from the owned
		// products.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("advOn").remove("premiumOn").remove("tipsOn").commit();
		OwnedSkus.clear();
		OwnedSkus.own("zalviro.premium.off");
		Activity home = Device.launch();
		nextStarted();
		// Owning only the premium product switches premium off but leaves paid tips off, so a
		// product unlocks just its own flag.
		assertFalse(PaidProperties.isPremiumOn(app));
		assertFalse(PaidProperties.isPaidTipsOn(app));
		ExpandableListView catalog = (ExpandableListView) home.findViewById(R.id.recieptsContainer);
		Device.tapRow(catalog, 0);
		Device.tapRow(catalog, 1);
		assertEquals(RecieptsCatalogActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/**
	 * Resolves the string ids in the given order, so the list can be compared with Device.texts.
	 */
	private List<String> texts(int... ids) {
		List<String> res = new ArrayList<String>();
		for (int id : ids) {
			res.add(app.getString(id));
		}
		return res;
	}

	/**
	 * All hits recorded so far, oldest first, so the last element is the newest hit.
	 */
	private List<Map<String, String>> hits() {
		return GoogleAnalytics.getInstance(app).getHits();
	}

	/**
	 * Builds a hit in the same shape the app records; the screen name is fixed to "main screen".
	 */
	private static Map<String, String> hit(String category, String action, String label) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		res.put("category", category);
		res.put("action", action);
		res.put("label", label);
		res.put("screenName", "main screen");
		return res;
	}
}
