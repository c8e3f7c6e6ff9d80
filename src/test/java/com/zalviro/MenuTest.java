/*
 * Tests of the day menu screen and of MenuMaker, each from the home screen of a fresh install. The
 * first test opens MenuActivity from the drawer and checks that each course comes from CHOICES,
 * then marks a favourite, saves the menu twice, refreshes every course, loads a saved menu back
 * and opens a soup as priced content. The second builds MenuMaker directly and checks its SQL
 * WHERE clauses, nutrition rows and paid flag.
 */
package com.zalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalviro.StartTest.dialogText;
import static com.zalviro.StartTest.nextStarted;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The menu for a day and MenuMaker's rules. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Course views in the same order as CHOICES: breakfast, first and second dinner courses,
	 * supper.
	 */
	private static final int[] COURSES = { R.id.detailsBreakfast, R.id.detailsDinner1, R.id.detailsDinner2, R.id.detailsSupper };
	private static final List<List<String>> CHOICES = Arrays.asList(
			Arrays.asList("Овсяная каша", "Блины на молоке"),
			Arrays.asList("Борщ", "Овощной суп"),
			Arrays.asList("Салат из свежих овощей", "Салат с курицей"),
			Arrays.asList("Жаркое из говядины", "Котлеты домашние", "Картофельное пюре", "Свинина с луком",
					"Курица запеченная", "Минтай жареный"));

	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = Device.home();
	}

	@Test
	public void aDayMenuIsMadeRegeneratedSavedAndLoaded() throws Exception {
		// Drawer entry 5 starts the menu screen.
		StartTest.tapDrawer(home, 5);
		MenuActivity menu = (MenuActivity) Device.follow();
		String[] saved = courses(menu);
		for (int i = 0; i < COURSES.length; i++) {
			assertTrue(saved[i], CHOICES.get(i).contains(saved[i]));
		}
		TableLayout nutrition = (TableLayout) menu.findViewById(R.id.detailsNutrition);
		// Six rows: a header, four courses and the total, which weighs 1000 g.
		assertEquals(6, nutrition.getChildCount());
		assertEquals("[Всего, 1000]", Device.texts(nutrition.getChildAt(5)).subList(0, 2).toString());

		((CheckBox) menu.findViewById(R.id.breakfastFavoritesCheckBox)).setChecked(true);
		menu.findViewById(R.id.detailsBreakfastMore).performClick();
		// Ticking the box before opening the breakfast marks that recipe a favourite, found by the
		// rid of the started intent.
		int breakfastId = nextStarted().getIntExtra("rid", 0);
		assertTrue(RecieptsDbHelper.isRecieptFavorite(breakfastId));

		menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_menu));
		saveDialog("Обед");
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_menu));
		// An empty name is saved under a dated default, which the load list shows first.
		saveDialog("");
		for (int course : new int[] { R.id.detailsBreakfastRefresh, R.id.detailsDinner1Refresh, R.id.detailsDinner2Refresh,
				R.id.detailsSupperRefresh }) {
			menu.findViewById(course).performClick();
		}
		// Each refresh click adds one to refreshCount, four in all, and the table keeps its six
		// rows.
		assertEquals(4, menu.getSharedPreferences("RecieptsPrefs", Context.MODE_PRIVATE).getInt("refreshCount", 0));
		assertEquals(6, nutrition.getChildCount());
		// a new breakfast takes its own box state; the old one stays a favourite
		while (courses(menu)[0].equals(saved[0])) {
			menu.findViewById(R.id.detailsBreakfastRefresh).performClick();
		}
		assertFalse(((CheckBox) menu.findViewById(R.id.breakfastFavoritesCheckBox)).isChecked());
		assertTrue(RecieptsDbHelper.isRecieptFavorite(breakfastId));

		menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_load_menu));
		ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menuContainer);
		Device.layout(names);
		List<String> shown = Device.texts(names);
		GregorianCalendar today = new GregorianCalendar();
		// Calendar months start at 0, hence the + 1; the parts are not zero-padded.
		String dated = "menu_" + today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE) + " ";
		assertTrue(shown.get(0), shown.get(0).startsWith(dated));
		assertEquals("Обед", shown.get(1));
		// "Обед" was saved before any refresh, so loading it restores the first courses.
		Device.tapRow(names, 1);
		assertEquals(Arrays.toString(saved), Arrays.toString(courses(menu)));
		// the loaded first course is a soup, priced content: premium on, it opens the premium offer
		menu.findViewById(R.id.detailsDinner1More).performClick();
		// No activity starts; the premium offer dialog shows instead.
		assertNull(nextStarted());
		assertEquals(menu.getString(R.string.premium_dialog_title), dialogText(R.id.testsDialogTitle));
	}

	@Test
	public void menuMakerRules() {
		// Built from a saved menu string; the nutrition below shows the four dishes it yields.
		MenuMaker maker = new MenuMaker("9;1,5;3", home);
		assertEquals("WHERE (r.type = 2) OR (r.type = 14 AND r.subtype = 0) ", maker.getWhereForDinner2());
		assertTrue(maker.getWhereForBreakfast().startsWith("WHERE (r.type = 3 AND r.subtype = 2) OR (r.type = 4 AND r.subtype = 1) OR"));
		assertTrue(maker.getWhereForBreakfast().endsWith("OR (r.type = 12) "));
		// Dots become commas so the decimal separator does not matter; the total sums the courses:
		// 200 + 300 + 200 + 300 = 1000 g and 236 + 228 + 136 + 471 = 1071 kcal.
		assertEquals("[Овсяная каша;200;9,2;9,8;29,2;236, Борщ;300;15,3;9,6;20,4;228, "
				+ "Салат из свежих овощей;200;1,8;11,6;6,2;136, Жаркое из говядины;300;28,2;24,3;33,6;471, "
				+ "Всего;1000;54,5;55,3;89,4;1071]", Arrays.toString(maker.getNutrition()).replace('.', ','));
		assertTrue(maker.isDinner1Paid());
		assertTrue(maker.getFormatedBreakfastBlock().toString().startsWith("Овсяная каша\nОвсяные хлопья, Молоко, Сахар, Масло сливочное\n"));
		assertTrue(new MenuMaker(true, home).isDinner1Paid());
		// the soup is priced even when the menu was not asked for priced content
		assertTrue(new MenuMaker(false, home).isDinner1Paid());
	}

	private static String[] courses(Activity menu) {
		String[] titles = new String[COURSES.length];
		for (int i = 0; i < COURSES.length; i++) {
			// The title is the first line of each course text.
			titles[i] = ((TextView) menu.findViewById(COURSES[i])).getText().toString().split("\n")[0];
		}
		return titles;
	}

	private static void saveDialog(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.menuSaveDialogName)).setText(name);
		// Idling lets the save finish before the next step reads the menus.
		dialog.findViewById(R.id.menuSaveDialogSaveButton).performClick();
		Device.idle();
	}
}
