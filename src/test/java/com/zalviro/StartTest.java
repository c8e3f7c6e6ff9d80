/*
 * Tests of first launch: the database files and preference bookkeeping it creates, when the
 * bundled database is rebuilt, the fallback when storage is full, the paid flags over time, the
 * help-tips pager and the navigation drawer. Each test starts from Device.freshInstall. The static
 * helpers at the end (taking the next started intent, tapping a drawer row, reading dialog text,
 * clicking by text) are also used by PaidTest and VkTest.
 */
package com.zalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** First start, the database build rules, the help tips and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Device.freshInstall();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void firstStartBuildsTheDatabasesAndShowsTheCatalogAndTheTipsOnce() throws Exception {
		Activity home = Device.launch();

		// A first launch creates both the bundled recipe database file and the journal database
		// under the internal DB_PATH.
		assertTrue(new File(AbstractDbHelper.DB_PATH + "reciepts.mp3").exists());
		assertTrue(new File(AbstractDbHelper.DB_PATH + "journal").exists());
		assertTrue(DbProperties.isDbStatusOk(app));
		// The stored versionCode becomes 1; the rebuild test sets it to 0 to force a rebuild.
		assertEquals(1, prefs.getInt("versionCode", 0));
		assertTrue(prefs.getLong("firstStartTime", 0) > 0);

		ExpandableListView catalog = (ExpandableListView) home.findViewById(R.id.recieptsContainer);
		assertEquals(9, catalog.getExpandableListAdapter().getGroupCount());
		Device.tapRow(catalog, 1);
		// After tapping row 1, the first five visible texts are checked against the Russian
		// catalog titles.
		assertEquals("[Супы, Блюда из говядины, Жаркое, Котлеты, Салаты]",
				Device.texts(catalog).subList(0, 5).toString());
		assertEquals(HelpTipsActivity.class.getName(), nextStarted().getComponent().getClassName());

		Device.launch();
		// A second launch queues no tips screen, so the tips are shown on the first start only.
		assertNull(nextStarted());
	}

	@Test
	public void theDatabaseIsRebuiltOnlyOnANewVersionOrABadStatusAndTheJournalIsKept() throws Exception {
		Device.launch();
		// A user recipe is added so the test can check that it survives each rebuild.
		RecieptsDbHelper.addReciept(new Reciept(2, 0, "Мой салат", "1", "2", "3", "40", "Огурец: 1 шт.", "Нарезать.", "", "", "", ""));
		String bundled = AbstractDbHelper.getDBPath(app) + "reciepts.mp3";

		// Emptying the bundled table directly shows whether the next launch copies it again.
		execSql(bundled, "DELETE FROM reciepts");
		Device.launch();
		// A plain relaunch rebuilds nothing: only the user recipe is left, so length - 1 is 0.
		assertEquals(0, new RecieptsDbHelper(app).getReciepts().length - 1);

		DbProperties.setStatusUnknown(app);
		Device.launch();
		// An unknown status forces a rebuild: 16 recipes, which is 15 bundled plus the user's.
		assertEquals(16, new RecieptsDbHelper(app).getReciepts().length);

		execSql(bundled, "DELETE FROM reciepts");
		// A stored versionCode of 0 differs from the current 1, which also forces a rebuild.
		prefs.edit().putInt("versionCode", 0).commit();
		Device.launch();
		Reciept[] all = new RecieptsDbHelper(app).getReciepts();
		assertEquals(16, all.length);
		// The user recipe comes last, with id 20001, after the 15 bundled ones.
		assertEquals(20001, all[15].getId());
		assertEquals("Мой салат", all[15].getTitle());
	}

	@Test
	public void aFullPhoneUsesSharedStorageOrElseReportsTheLackOfSpace() throws Exception {
		// With no free blocks on the first store and Device.FREE_BLOCKS on the second, the
		// database moves to shared storage.
		Device.setFreeBlocks(0, Device.FREE_BLOCKS);
		Device.launch();
		assertTrue(DataBaseHelper.isExternalStorageDefault(app));
		assertTrue(new File(AbstractDbHelper.getDBPath(app) + "reciepts.mp3").exists());
		assertFalse(AbstractDbHelper.getDBPath(app).equals(AbstractDbHelper.DB_PATH));
		assertFalse(DataBaseHelper.isEnoughSpace(app, 200));

		Device.freshInstall();
		prefs.edit().clear().commit();
		// With no free blocks anywhere, the launch records the not-enough-space status instead of
		// building.
		Device.setFreeBlocks(0, 0);
		RecieptsActivity home = (RecieptsActivity) Device.launch();
		assertTrue(DbProperties.isDbStatusNotEnoughSpace(app));
		nextStarted();
		home.openFavorites(home);
		// Opening favorites then starts nothing and shows the lack-of-space dialog.
		assertNull(nextStarted());
		assertEquals(app.getString(R.string.dbNotEnoughSpace), dialogText(R.id.testsDialogTitle));
	}

	@Test
	public void thePaidFlagsFollowTheFirstStartAndTheVersion() throws Exception {
		// Before any launch, the app counts as a first start and a new version, and the not-show
		// period has not begun.
		assertTrue(PaidProperties.isFirstTimeStart(app));
		assertTrue(PaidProperties.isNewVersion(app));
		assertFalse(PaidProperties.isPaidNotShowPeriod(app));
		Device.launch();
		assertFalse(PaidProperties.isFirstTimeStart(app));
		assertFalse(PaidProperties.isNewVersion(app));
		assertTrue(PaidProperties.isPaidNotShowPeriod(app));
		// 86400001 ms is one day plus 1 ms, so a first start that far back ends the not-show
		// period.
		prefs.edit().putLong("firstStartTime", System.currentTimeMillis() - 86400001L).commit();
		assertFalse(PaidProperties.isPaidNotShowPeriod(app));
		assertTrue(PaidProperties.isAdvOn(app) && PaidProperties.isPremiumOn(app) && !PaidProperties.isPaidTipsOn(app));
	}

	@Test
	public void helpTipsPageThroughTheTipsAndSkipCloses() throws Exception {
		// Drawer item 1 opens the help tips.
		tapDrawer(Device.launch(), 1);
		Activity tips = Device.follow();
		ViewPager pager = (ViewPager) tips.findViewById(R.id.pager);
		String[] titles = app.getResources().getStringArray(R.array.tips_titles);
		assertEquals(titles.length, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// Idling lets the pager lay out the new page before its texts are read.
		Device.idle();
		assertTrue(Device.texts(pager).contains(titles[1]));
		// Calling getClass only dereferences the view, so the test fails if the indicator is
		// missing.
		tips.findViewById(R.id.indicator).getClass();
		clickText(tips, "Пропустить");
		assertTrue(tips.isFinishing());
	}

	@Test
	public void theDrawerOpensScreensAndLinksOrWarnsWhenOffline() throws Exception {
		Activity home = Device.launch();
		nextStarted();
		// Drawer items 6, 7 and 8 open these three links with ACTION_VIEW.
		String[] links = { "market://details?id=com.zalviro", "market://search?q=pub:sampledev", "http://vk.com/reciepts" };
		for (int i = 0; i < links.length; i++) {
			tapDrawer(home, 6 + i);
			Intent intent = nextStarted();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(links[i], intent.getDataString());
		}
		tapDrawer(home, 0);
		assertEquals(RecieptsActivity.class.getName(), nextStarted().getComponent().getClassName());

		// With no active network, item 6 starts nothing and shows the connection warning.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapDrawer(home, 6);
		assertNull(nextStarted());
		assertEquals(app.getString(R.string.warn_inetconnection_text), dialogText(R.id.testsDialogTitle));
	}

	static void tapDrawer(Activity activity, int item) {
		Device.tapRow((ListView) activity.findViewById(R.id.left_drawer_main), item);
	}

	/**
	 * Takes the next intent off the application's queue of started activities and returns null
	 * when the queue is empty; each call consumes one, so tests also call it to drop intents they
	 * don't check.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Reads a TextView's text from the newest dialog; fails if there is no dialog or no such view.
	 */
	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the first touchable TextView whose text matches exactly, then idles so posted work
	 * runs, and throws if none matches.
	 */
	static void clickText(Activity activity, String text) {
		for (android.view.View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				view.performClick();
				Device.idle();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/**
	 * Opens the database file directly, read-write, and closes it after the statement, so the
	 * app's next launch sees the change.
	 */
	private static void execSql(String path, String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql);
		db.close();
	}
}
