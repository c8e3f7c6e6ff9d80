/*
 * Robolectric tests of the recipe details screen and the helpers behind it, each starting from a
 * fresh emulated install made in setUp. Most tests drive the app through Device (opening a recipe
 * from the catalog, starting an activity with a built intent, idling the main looper), then read
 * back views, preferences, the database and side effects such as a stored file, an HTTP request
 * count or a received mail. Network work goes to a JDK HttpServer or a Wiser SMTP server on
 * localhost, so requests and messages can be counted. The private helpers at the end read a
 * TextView, encode a blank PNG of a given size, check the size of the shown bitmap and find the
 * tip timer threads by their stack frames.
 */
package com.zalviro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.subethamail.wiser.Wiser;

/** Recipe details, a photo for a recipe, the recipe picture download and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	/**
	 * Application context, fetched again for each test after the fresh install, used for
	 * preferences, strings and the database helpers.
	 */
	private Context app;

	@Before
	public void setUp() {
		// Must run first: it deletes the app's data directory, mounts shared storage, makes
		// AsyncTasks run inline and resets the VK server, so every test starts with an empty
		// state.
		Device.freshInstall();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aTappedRecipeShowsItsDetailsNutritionAndTipsFoldsJoinsRecentAndAsksForAVote() throws Exception {
		// a user who bought the premium recipes (Супы are priced; tips unpaid), offline (so Борщ's
		// picture URL is not fetched), before the 50th opening
		PaidProperties.updatePremiumOn(app);
		// 49 stored means this opening makes the count 50, the value at which the vote dialog is
		// expected below.
		app.getSharedPreferences("RecieptsPrefs", 0).edit().putLong("count", 49).commit();
		// A null active network makes the device offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Snapshot of the timer threads before opening, so the set difference afterwards isolates
		// the one thread this screen starts.
		Set<Thread> timersBefore = tipTimers();
		// Group 0, its first subcategory, row 0 leads to Борщ.
		Activity details = Device.openRecipe(0, 0, 0);

		assertEquals(RecieptDetailsActivity.class, details.getClass());
		assertEquals("Борщ", text(details, R.id.titleBlock));
		assertEquals("• Говядина: 300 гр.\n• Свекла: 1 шт.\n• Картофель: 3 шт.\n• Капуста: 200 г\n• Морковь: 1 шт.\n"
				+ "• Лук: 1 шт.\n• Вода: 2 л\n• Томатная паста: 2 ст.л.\n• Чеснок: 2 зубчика\n• Соль: по вкусу",
				text(details, R.id.detailsIngridients));
		assertEquals("• Сварить бульон из говядины.\n• Добавить картофель и капусту.\n"
				+ "• Обжарить лук, морковь и свеклу с томатной пастой и положить в суп.\n• Добавить чеснок и соль, дать настояться.",
				text(details, R.id.detailsReciept));
		TableLayout table = (TableLayout) details.findViewById(R.id.detailsNutrition);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			// Device.texts collects only visible, non-empty TextViews, so each row becomes its
			// cell texts joined by ';'.
			rows.add(String.join(";", Device.texts(table.getChildAt(i))));
		}
		assertEquals(String.join("\n", "Вес;Б;Ж;У;Ккал", BORSCH), String.join("\n", rows));

		// tips: the first ten and the pay line, 12 in all; each 10 s wait of the timer is cut short
		Set<Thread> timers = tipTimers();
		timers.removeAll(timersBefore);
		// Exactly one new timer thread; a second thread would make the interrupt below hit the
		// wrong one.
		assertEquals(1, timers.size());
		List<String> shown = new ArrayList<String>();
		PrintStream err = System.err;
		System.setErr(new PrintStream(OutputStream.nullOutputStream())); // the timer prints each interrupt
		try {
			for (int i = 0; i < 12; i++) {
				// Each reading is the counter text and the tip text, so a change in either counts
				// as the next tip.
				shown.add(text(details, R.id.detailsTipsCounter) + " " + text(details, R.id.detailsTips));
				// Twelve readings need only eleven advances.
				if (i < 11) {
					// The interrupt ends the timer's current wait early, so the next tip is posted
					// without waiting.
					timers.iterator().next().interrupt();
					// Polls for up to 500 × 10 ms, about 5 s, idling the main looper each time so
					// the posted update runs, until the shown text differs from the last reading.
					for (int t = 0; t < 500 && shown.get(i).equals(text(details, R.id.detailsTipsCounter) + " " + text(details, R.id.detailsTips)); t++) {
						Thread.sleep(10);
						Device.idle();
					}
				}
			}
		} finally {
			System.setErr(err);
		}
		assertEquals("(1/12) Для бульона кладите говядину в холодную воду, тогда он будет наваристым.", shown.get(0));
		assertEquals("(10/12) Томатную пасту обжаривайте минуту, чтобы ушла кислинка.", shown.get(9));
		assertEquals("(11/12) " + app.getString(R.string.tipsPay), shown.get(10));
		// After the pay line the tips wrap to the first one; eleven distinct readings out of
		// twelve confirm that only the last one repeats.
		assertEquals(shown.get(0), shown.get(11));
		assertEquals(11, new HashSet<String>(shown).size());

		// Pairs of header id and the body it folds.
		int[][] sections = { { R.id.ingridientsBlock, R.id.detailsIngridients }, { R.id.recieptBlock, R.id.detailsReciept },
				{ R.id.nutritionBlock, R.id.detailsNutrition }, { R.id.tipsBlock, R.id.detailsTipsContainer },
				{ R.id.shareBlock, R.id.detailsShareContainer } };
		for (int[] section : sections) {
			TextView header = (TextView) details.findViewById(section[0]);
			// The first click must collapse (body GONE, menu_more_off) and the second expand
			// (VISIBLE, menu_more_on), so every section starts expanded.
			for (int drawable : new int[] { R.drawable.menu_more_off, R.drawable.menu_more_on }) {
				header.performClick();
				assertEquals(drawable == R.drawable.menu_more_on ? View.VISIBLE : View.GONE, details.findViewById(section[1]).getVisibility());
				// Index 2 of the compound drawables is the right-hand drawable of the header.
				assertEquals(drawable, shadowOf(header.getCompoundDrawables()[2]).getCreatedFromResId());
			}
		}

		// The helper built with true lists one recipe after this opening: Борщ.
		Reciept[] recent = new RecieptsDbHelper(true, app).getReciepts();
		assertEquals(1, recent.length);
		assertEquals("Борщ", recent[0].getTitle());

		assertEquals(50, app.getSharedPreferences("RecieptsPrefs", 0).getLong("count", 0));
		assertEquals(app.getString(R.string.dialog_vote_title), StartTest.dialogText(R.id.testsDialogTitle));
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Reopening with the same intent raises the count to 51 but shows no new dialog, so the
		// vote prompt came only with the count of 50.
		Device.start(RecieptDetailsActivity.class, details.getIntent());
		assertEquals(51, app.getSharedPreferences("RecieptsPrefs", 0).getLong("count", 0));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aPhotoPickedForARecipeIsStoredShownAndMailed() throws Exception {
		// Group 1, subcategory 0, row 0 is Жаркое из говядины.
		Activity details = Device.openRecipe(1, 0, 0);
		assertEquals("Жаркое из говядины", text(details, R.id.titleBlock));
		assertEquals(View.VISIBLE, details.findViewById(R.id.detailsImage).getVisibility());
		details.findViewById(R.id.detailsImage).performClick();
		// The load button starts a chooser for result with request code 0, wrapping a GET_CONTENT
		// pick for any image type.
		ShadowDialog.getLatestDialog().findViewById(R.id.loadPhotoDialogLoadButton).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(0, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A 64×40 PNG is written under DCIM on shared storage and returned to the activity as the
		// picker's result URI.
		byte[] png = png(64, 40);
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/dish.png");
		picked.getParentFile().mkdirs();
		Files.write(picked.toPath(), png);
		shadowOf(details).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Device.idle();

		File stored = new File(Environment.getExternalStorageDirectory(), "data/com.zalviro/images/image_3_1.jpg");
		// The stored file is byte-identical to the picked PNG despite its .jpg name, so the
		// picture is copied, not re-encoded.
		assertArrayEquals(png, Files.readAllBytes(stored.toPath()));
		assertShows(details, 64, 40);
		// Once a photo is set, the add-photo image is hidden and the picture is shown in imageView
		// instead.
		assertEquals(View.GONE, details.findViewById(R.id.detailsImage).getVisibility());
		assertEquals(app.getString(R.string.sendphoto_title), StartTest.dialogText(R.id.testsDialogTitle));


		// "yes" mails it, here to an SMTP server on this machine
		int port;
		// Binding port 0 gets a free port from the system; the socket is closed at once so Wiser
		// can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Wiser smtp = Wiser.port(port);
		smtp.start();
		// These system properties route the mail to the local server without SSL; they are cleared
		// in finally so later tests see none of them.
		System.setProperty("gmail.smtp.host", "localhost");
		System.setProperty("gmail.smtp.port", String.valueOf(port));
		System.setProperty("gmail.smtp.ssl", "false");
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.testDialogNoButton).performClick();
			Device.idle();
			assertEquals(1, smtp.getMessages().size());
			String mail = new String(smtp.getMessages().get(0).getData(), "UTF-8");
			assertTrue(mail.contains("Subject: Reciept id: 3"));
			assertTrue(mail.contains("filename=image_3_1.jpg"));
			// The MIME encoder breaks its output into lines of 76 characters; finding the first
			// line in the mail shows the attachment carries the PNG bytes.
			assertTrue(mail.contains(Base64.getMimeEncoder().encodeToString(png).split("\r\n")[0]));
			assertEquals(app.getString(R.string.mailSent), ShadowToast.getTextOfLatestToast());
		} finally {
			smtp.stop();
			System.clearProperty("gmail.smtp.host");
			System.clearProperty("gmail.smtp.port");
			System.clearProperty("gmail.smtp.ssl");
		}
	}

	@Test
	public void aRecipePictureIsDownloadedOnceStoredAndShown() throws Exception {
		// Launching creates the recipe database the helper reads below.
		Device.launch();
		final byte[] png = png(80, 60);
		final AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port; the handler counts every request, so a second
		// download would show.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/borsch.png", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			Reciept borsch = new RecieptsDbHelper(app).getReciepts()[0];
			String[] extra = borsch.getDetailsView();
			// Slot 2 of the details extra is replaced with the local server's picture URL.
			extra[2] = "http://localhost:" + server.getAddress().getPort() + "/borsch.png";
			Intent intent = new Intent(app, RecieptDetailsActivity.class);
			intent.putExtra("reciept", extra);
			intent.putExtra("recieptTitle", borsch.getTitle());
			intent.putExtra("rid", borsch.getId());
			// Борщ is the first recipe, so its picture is stored as image_1_1.jpg; it must not
			// exist before the first opening.
			File stored = new File(Environment.getExternalStorageDirectory(), "data/com.zalviro/images/image_1_1.jpg");
			assertFalse(stored.exists());

			assertShows(Device.start(RecieptDetailsActivity.class, intent), 80, 60);
			assertEquals(1, requests.get());
			assertArrayEquals(png, Files.readAllBytes(stored.toPath()));

			// The second opening shows the stored file: the request count stays 1.
			assertShows(Device.start(RecieptDetailsActivity.class, intent), 80, 60);
			assertEquals(1, requests.get());
		} finally {
			// Stop with no delay so the port is freed at once.
			server.stop(0);
		}
	}

	@Test
	public void theBreakdownWeighsEveryUnitAndSkipsLinesWithoutAnAmount() throws Exception {
		Device.launch();
		// Each row is name;weight;proteins;fat;carbs;kcal, then the sums and the per-100 g row:
		// for recipe 2, 6.2 g protein × 100 / 1845 g = 0.336, shown as 0.3, and 210.3 × 100 / 1845
		// = 11.4 kcal.
		String two = "Картофель;200;4;0.8;32.6;154\nМорковь;80;1;0.1;5.5;28\nЛук;40;0.6;0;4.2;18.8\nВода;1500;0;0;0;0\n"
				+ "Укроп;25;0.6;0.1;1.6;9.5\nВсего;1845;6.2;1;43.9;210.3\nВ 100гр.;100;0.3;0.1;2.4;11.4";
		assertEquals(two, breakDown(2));
		assertEquals("Картофель;1000;20;4;163;770\nМолоко;250;7;8;11.8;145\nМасло сливочное;50;0.2;41.2;0.4;374\nСоль;7;0;0;0;0\n"
				+ "Всего;1307;27.2;53.2;175.1;1289\nВ 100гр.;100;2.1;4.1;13.4;98.6", breakDown(8));
		assertEquals("Творог;400;72;36;13.2;676\nСахар;75;0;0;74.8;298.5\nЯйцо;110;14;12;0.8;172.7\nМанная крупа;50;5.2;0.5;36.7;164\n"
				+ "Сгущенное молоко;190;13.7;16.1;106.4;608\nВсего;825;104.8;64.6;231.8;1919.2\nВ 100гр.;100;12.7;7.8;28.1;232.6", breakDown(12));

		// The database is opened directly by its file to rewrite ingredient lines behind the app's
		// back.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AbstractDbHelper.getDBPath(app) + "reciepts.mp3", null, SQLiteDatabase.OPEN_READWRITE);
		// An appended line without an amount leaves the breakdown of recipe 2 unchanged, as the
		// check after closing shows.
		db.execSQL("UPDATE reciepts SET ingridients = ingridients || '\nЗелень для подачи' WHERE id = 2");
		// A recipe with only amount-less lines breaks down to an empty string, with no total rows.
		db.execSQL("UPDATE reciepts SET ingridients = 'Перец: по вкусу\nЗелень' WHERE id = 13");
		// a product missing from the table and a known unit without an amount count as zero
		db.execSQL("UPDATE reciepts SET ingridients = 'Трюфель: 10 г\nТрюфель: 2 шт.\nСоль: г' WHERE id = 12");
		db.close();
		assertEquals(two, breakDown(2));
		assertEquals("", breakDown(13));
		// 10 g of an unknown product weighs 10 with zero nutrients; 2 шт. of it and г with no
		// number weigh 0, so the totals are 10 g and zero.
		assertEquals("Трюфель;10;0;0;0;0\nТрюфель;0;0;0;0;0\nСоль;0;0;0;0;0\nВсего;10;0;0;0;0\nВ 100гр.;100;0;0;0;0", breakDown(12));
	}

	@Test
	public void unpaidTipsStopAtTenWithThePayLineAndPaidOnesShowAll() throws Exception {
		Device.launch();
		TipsDbHelper tips = new TipsDbHelper(app);
		// The argument is a comma-separated id list; these ids yield nine tips, fewer than the
		// unpaid limit, so no pay line is added.
		String[] nine = tips.getTips("1, 2, 4, 5");
		assertEquals(9, nine.length);
		assertEquals("Морковь отдаёт цвет и вкус маслу, если её обжарить.", nine[8]);

		// One more id brings the tips to ten, the unpaid limit, so the result is ten tips plus the
		// pay line.
		String[] ten = tips.getTips("1, 2, 4, 5, 8");
		assertEquals(10, tips.getCount());
		assertEquals(11, ten.length);
		assertEquals("Томатную пасту обжаривайте минуту, чтобы ушла кислинка.", ten[9]);
		assertEquals(app.getString(R.string.tipsPay), ten[10]);

		// With paid tips on, all twelve tips come back and no pay line is added.
		PaidProperties.updatePaidTipsOn(app);
		String[] all = tips.getTips("1, 2, 4, 5, 8, 9");
		assertEquals(12, all.length);
		assertEquals("Раздавите зубчик ножом, и кожица снимется легко.", all[11]);
	}

	@Test
	public void listRowsLeaveOutEmptyAndZeroNutrients() {
		// Arguments four to seven hold proteins, fat, carbs and energy as strings; "0" and "" are
		// both left out of the row.
		Reciept[] rows = { new Reciept(20001, 0, "Салат", "0", "", "3.5", "0", "", "", "", "Салаты", "", ""),
				new Reciept(20002, 0, "Суп", "", "0", "0", "40", "", "", "", "Супы", "", ""),
				new Reciept(20003, 0, "Рыба", "12", "7", "", "", "", "", "", "Блюда из рыбы", "", "") };
		// Each listed nutrient keeps its trailing "; ", and energy shows only as the kcal line.
		String[] shown = { "Салат\nУглеводы: 3.5 г; ", "Суп\n40 ккал", "Рыба\nБелки: 12 г; Жиры: 7 г; " };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(shown[i], rows[i].getListView(app).toString());
			assertEquals(shown[i] + "\n" + rows[i].getType(), rows[i].getListViewWithCategories(app).toString());
		}
	}

	/**
	 * Борщ's breakdown: 3168 g in all, and 1035.5 kcal × 100 / 3168 = 32.7 kcal per 100 g.
	 */
	private static final String BORSCH = "Говядина;300;56.7;37.2;0;561\nСвекла;150;2.2;0.2;13.2;63\nКартофель;300;6;1.2;48.9;231\n"
			+ "Капуста;200;3.6;0.2;9.4;54\nМорковь;80;1;0.1;5.5;28\nЛук;80;1.1;0;8.3;37.6\nВода;2000;0;0;0;0\n"
			+ "Томатная паста;50;2.4;0;9.5;49.5\nЧеснок;8;0.5;0;2.4;11.4\nВсего;3168;73.6;38.9;97.2;1035.5\nВ 100гр.;100;2.3;1.2;3.1;32.7";

	/**
	 * Checks that imageView is visible and its bitmap has exactly the given size, so the picture
	 * is shown at full size.
	 */
	private static void assertShows(Activity details, int width, int height) {
		ImageView image = (ImageView) details.findViewById(R.id.imageView);
		assertEquals(View.VISIBLE, image.getVisibility());
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the breakdown for one recipe id from the current database.
	 */
	private String breakDown(int rid) {
		return new IngridientsBreakDown(rid, app).getIngridientsBreakDown();
	}

	/**
	 * A blank RGB image of the given size, PNG-encoded by ImageIO, so tests can tell pictures
	 * apart by size alone.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The tip timer threads of the details screens alive now. */
	private static Set<Thread> tipTimers() {
		// Any thread with a frame in a nested or anonymous class of RecieptDetailsActivity counts;
		// the set keeps each thread once even when several frames match.
		Set<Thread> res = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement element : entry.getValue()) {
				if (element.getClassName().startsWith(RecieptDetailsActivity.class.getName() + "$")) {
					res.add(entry.getKey());
				}
			}
		}
		return res;
	}
}
