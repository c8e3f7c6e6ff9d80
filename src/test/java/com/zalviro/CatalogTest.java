/*
 * Robolectric tests that drive the catalog, favourites, recent and search screens through the
 * helpers in Device and StartTest, starting each test from the home screen. They check the intents
 * that screens start, the rows each list renders, and the SQL filter clause that SearchParams
 * builds. The private helpers start the catalog with search extras, open a recipe from a search
 * row, or open a drawer list, while rows and titles read a list's texts after forcing a layout.
 */
package com.zalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalviro.StartTest.nextStarted;
import static com.zalviro.StartTest.tapDrawer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The catalog, favourites, recent and search lists. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = Device.home();
	}

	@Test
	public void aSubcategoryListsItsRecipesAndAPricedOneOpensThePremiumOffer() throws Exception {
		ExpandableListView catalog = (ExpandableListView) home.findViewById(R.id.recieptsContainer);
		// Row 1 expands the second category, so row 3 becomes its second subcategory; this gives
		// catId 1 and subCatId 1.
		Device.tapRow(catalog, 1);
		Device.tapRow(catalog, 3);
		Activity list = Device.follow();
		assertEquals(1, list.getIntent().getIntExtra("catId", -1));
		assertEquals(1, list.getIntent().getIntExtra("subCatId", -1));
		// A row shows the title, then a second line with the nutrient summary; this subcategory
		// holds one recipe.
		assertEquals("[Котлеты домашние\nБелки: 15.2 г; Жиры: 16.4 г; Углеводы: 12.5 г; 254 ккал]", rows(list).toString());

		// Collapsing leaves one row per category, so row 0 expands the first category and row 1 is
		// then its first subcategory, which starts the premium offer while premium is off.
		catalog.collapseGroup(1);
		Device.tapRow(catalog, 0);
		Device.tapRow(catalog, 1);
		Intent offer = nextStarted();
		assertEquals(PaidActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals(1, offer.getIntExtra("type", 0));

		// With premium switched on, the same row opens the catalog instead.
		PaidProperties.updatePremiumOn(home);
		Device.tapRow(catalog, 1);
		assertEquals(RecieptsCatalogActivity.class.getName(), nextStarted().getComponent().getClassName());

		// the list of categories opens the tapped category's subcategories
		Activity categories = Device.start(RecieptsCatalogActivity.class, new Intent(home, RecieptsCatalogActivity.class));
		Device.tapRow((ListView) categories.findViewById(R.id.recieptsContainer), 1);
		assertEquals("[Жаркое, Котлеты]", rows(Device.follow()).toString());
	}

	@Test
	public void favouritesListTheMarkedRecipesUntilTheyAreUnmarked() throws Exception {
		// A favourite can be marked through the details checkbox or through the options item; the
		// list shows the later mark first.
		RecieptDetailsActivity stew = openFromSearch("рагу", 0);
		((CheckBox) stew.findViewById(R.id.favoritesCheckBox)).setChecked(true);
		RecieptDetailsActivity salad = openFromSearch("огурц", 0);
		salad.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_fav));
		assertEquals("[Салат из свежих овощей, Рагу из овощей]", titles(openDrawerList(3)).toString());

		((CheckBox) stew.findViewById(R.id.favoritesCheckBox)).setChecked(false);
		salad.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_to_fav));
		assertEquals("[]", titles(openDrawerList(3)).toString());
	}

	@Test
	public void recentListsTheOpenedRecipesNewestFirstEachOnce() throws Exception {
		// Empty on a fresh start; reopening the stew moves it back to the top without adding a
		// second row.
		assertEquals("[]", titles(openDrawerList(4)).toString());
		openFromSearch("рагу", 0);
		openFromSearch("огурц", 0);
		openFromSearch("рагу", 0);
		assertEquals("[Рагу из овощей, Салат из свежих овощей]", titles(openDrawerList(4)).toString());
	}

	@Test
	public void searchStemsTheTextAndFindsRecipesWithTheirCategory() throws Exception {
		// Drawer item 2 opens the search form.
		tapDrawer(home, 2);
		Activity form = Device.follow();
		((EditText) form.findViewById(R.id.productText)).setText("су");
		StartTest.clickText(form, "Найти");
		assertEquals(View.VISIBLE, form.findViewById(R.id.searchWarn).getVisibility());
		assertNull(nextStarted());

		((EditText) form.findViewById(R.id.productText)).setText("Супы");
		StartTest.clickText(form, "Найти");
		Activity found = Device.follow();
		// The form sends the stemmed text, so "Супы" arrives as "суп".
		assertEquals("суп", found.getIntent().getStringExtra("searchText"));
		assertEquals("[Борщ, Овощной суп]", titles(found).toString());
		// Search rows end with an extra line holding the recipe's category.
		assertTrue(rows(found).get(0).endsWith("\nСупы"));

		CheckBox energy = (CheckBox) form.findViewById(R.id.energySearchIsEnabled);
		// Enabling the energy filter enables its value field, and a value of 100 changes the order
		// of the results.
		energy.performClick();
		assertTrue(form.findViewById(R.id.energySearchValue).isEnabled());
		((EditText) form.findViewById(R.id.energySearchValue)).setText("100");
		StartTest.clickText(form, "Найти");
		assertEquals("[Овощной суп, Борщ]", titles(Device.follow()).toString());
	}

	@Test
	public void searchRulesEnergyValueWordByWordRetryAndQuotes() throws Exception {
		// The extras are passed already stemmed, bypassing the form: " abc " gives the same result
		// as no filter, while " 50 " and "76.0" narrow it to one recipe.
		assertEquals("[Борщ, Овощной суп]", titles(search("суп", " abc ")).toString());
		assertEquals("[Овощной суп]", titles(search("суп", " 50 ")).toString());
		assertEquals("[Овощной суп]", titles(search("суп", "76.0")).toString());
		// With several words, only a recipe that matches all of them is listed.
		assertEquals("[Борщ]", titles(search("суп говядин", "")).toString());
		// A text holding quotes finds nothing rather than every recipe.
		assertEquals("[]", titles(search("суп' OR '1'='1", "")).toString());

		// An ACTION_SEARCH intent with the query extra also reaches the catalog and lists the
		// matches.
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "запеканк");
		assertEquals("[Творожная запеканка]", titles(Device.start(RecieptsCatalogActivity.class, query)).toString());
	}

	@Test
	public void theCategoryFilterClauseSelectsTheChosenCategories() {
		// A default SearchParams produces no clause at all.
		assertEquals("", new SearchParams().getSqlWhereParam());
		// Flags are indexed by category position, and positions map to type ids through a table:
		// positions 0 and 4 give type=0 and type=7, and positions 2, 5 and 8 give types 1, 8 and
		// 4.
		SearchParams soupsAndChicken = new SearchParams(new boolean[] { true, false, false, false, true, false, false, false, false });
		assertEquals("WHERE type=0 OR type=7 ", soupsAndChicken.getSqlWhereParam());
		assertEquals("WHERE type=1 OR type=8 OR type=4 ",
				new SearchParams(false, false, true, false, false, true, false, false, true).getSqlWhereParam());
		List<String> titles = new ArrayList<String>();
		// Feeds the clause into the recipe query and checks which titles it selects.
		for (Reciept reciept : new RecieptsDbHelper(soupsAndChicken.getSqlWhereParam(), home, false).getReciepts()) {
			titles.add(reciept.getTitle());
		}
		assertEquals("[Борщ, Овощной суп, Курица запеченная]", titles.toString());
	}

	private Activity search(String stemmedText, String energy) {
		// Starts the catalog directly with the extras the search form would send.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecieptsCatalogActivity.class)
				.putExtra("searchText", stemmedText).putExtra("energySearchValue", energy);
		return Device.start(RecieptsCatalogActivity.class, intent);
	}

	private RecieptDetailsActivity openFromSearch(String text, int row) throws Exception {
		// Taps a search row and returns the details screen it starts; opening it also adds the
		// recipe to the recent list.
		Device.tapRow((ListView) search(text, "").findViewById(R.id.recieptsContainer), row);
		return (RecieptDetailsActivity) Device.follow();
	}

	private Activity openDrawerList(int item) throws Exception {
		tapDrawer(home, item);
		return Device.follow();
	}

	static List<String> rows(Activity list) {
		ListView view = (ListView) list.findViewById(R.id.recieptsContainer);
		// The layout pass runs first so that the ListView has created its row views before their
		// texts are read.
		Device.layout(view);
		return Device.texts(view);
	}

	static List<String> titles(Activity list) {
		List<String> titles = new ArrayList<String>();
		for (String row : rows(list)) {
			// The first line of a row is the recipe's title.
			titles.add(row.split("\n")[0]);
		}
		return titles;
	}
}
