/*
 * Tests of the user's own recipes, each starting from the home screen of a fresh install. FIELDS
 * and WARNINGS list the form's inputs and their warning views in the same order, so fill() maps
 * values by index and shownWarnings() gives a 0/1 vector per field. The add form reacts to clicks,
 * while the edit form is driven through touch(). The first own recipe saved gets id 20001, which
 * the tests then read back, edit, open and delete.
 */
package com.zalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zalviro.CatalogTest.titles;
import static com.zalviro.StartTest.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's own recipes: the add form, the edit form and their checks. */
@RunWith(RobolectricTestRunner.class)
public class OwnRecieptTest {

	private static final int[] FIELDS = { R.id.addRecTitleValue, R.id.addRecIngridientsValue, R.id.addRecRecieptValue,
			R.id.addRecProteinValue, R.id.addRecFatValue, R.id.addRecCarboValue, R.id.addRecEnergyValue };
	private static final int[] WARNINGS = { R.id.addRecTitle_warn, R.id.addRecIngridients_warn, R.id.addRecReciept_warn,
			R.id.addRecProtein_warn, R.id.addRecFat_warn, R.id.addRecCarbo_warn, R.id.addRecEnergy_warn };

	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = Device.home();
	}

	@Test
	public void anAddedRecipeIsSavedListedFoundAndOpenedWithTheEditMenu() throws Exception {
		Activity form = openAddForm();
		// Type 2 brings a subtype spinner of two entries, of which entry 1 is chosen.
		choose(form, R.id.addRecTypeValue, 2);
		assertEquals(2, ((Spinner) form.findViewById(R.id.addRecSubTypeValue)).getCount());
		choose(form, R.id.addRecSubTypeValue, 1);
		// The title is left empty to trip its warning; empty fat is allowed and is stored as 0.
		fill(form, "", "Огурец: 1 шт.\nЯйцо: 2 шт.", "Нарезать.\nПеремешать.", "12", "", "3", "150");
		form.findViewById(R.id.addRecAddReciept).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.addRecTitle_warn).getVisibility());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warns), ShadowToast.getTextOfLatestToast());
		// The journal stays empty, so nothing was saved while a warning showed.
		assertTrue(RecieptsDbHelper.isJournalEmpty());

		((EditText) form.findViewById(R.id.addRecTitleValue)).setText("Салат с яйцом");
		form.findViewById(R.id.addRecAddReciept).performClick();
		assertTrue(form.isFinishing());
		Reciept saved = RecieptsDbHelper.getRecieptForEdit(20001);
		// Title, proteins, fat, type and subtype read back as entered, with the empty fat as 0.
		assertEquals("Салат с яйцом|12|0|2|1", saved.getTitle() + "|" + saved.getProteins() + "|" + saved.getFat() + "|"
				+ saved.getId() + "|" + saved.getSubId());

		// Saving opens the list of the recipe's category, where it follows Салат с курицей.
		Activity list = Device.follow();
		assertEquals("[Салат с курицей, Салат с яйцом]", titles(list).toString());
		// Search matches a lowercase part of the title.
		Intent search = new Intent(home, RecieptsCatalogActivity.class).putExtra("searchText", "салат с яйц");
		assertEquals("[Салат с яйцом]", titles(Device.start(RecieptsCatalogActivity.class, search)).toString());

		Device.tapRow((ListView) list.findViewById(R.id.recieptsContainer), 1);
		RecieptDetailsActivity details = (RecieptDetailsActivity) Device.follow();
		assertEquals("Салат с яйцом", ((TextView) details.findViewById(R.id.titleBlock)).getText().toString());
		assertTrue(shadowOf(details).getOptionsMenu().findItem(R.id.action_edit) != null);
	}

	@Test
	public void anOwnRecipeIsEditedFromItsDetailsOrDeletedWithItsFavourite() throws Exception {
		// Added directly, it still gets id 20001, the id the rest of this test uses.
		RecieptsDbHelper.addReciept(new Reciept(2, 1, "Салат", "1", "2", "3", "40", "Огурец: 1 шт.", "Нарезать.", "", "", "", ""));
		RecieptsDbHelper.addToFavorites(20001);
		// The extras match those the catalog passes: rid, title and the details array.
		Intent own = new Intent(home, RecieptDetailsActivity.class).putExtra("rid", 20001).putExtra("recieptTitle", "Салат")
				.putExtra("reciept", new String[] { "Огурец: 1 шт.", "Нарезать.", "", "" });
		RecieptDetailsActivity details = Device.start(RecieptDetailsActivity.class, own);
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
		Activity form = Device.follow();
		assertEquals("Салат", ((EditText) form.findViewById(R.id.addRecTitleValue)).getText().toString());
		assertEquals("40", ((EditText) form.findViewById(R.id.addRecEnergyValue)).getText().toString());

		((EditText) form.findViewById(R.id.addRecTitleValue)).setText("Салат летний");
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The touch opens one confirmation dialog; yes saves the change.
		touch(form, R.id.addRecAddReciept);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		clickDialogButton(R.id.testDialogYesButton);
		Reciept edited = RecieptsDbHelper.getRecieptForEdit(20001);
		assertEquals("Салат летний|2|1", edited.getTitle() + "|" + edited.getId() + "|" + edited.getSubId());
		// After saving, the details screen is started again with the new title.
		Intent reopened = nextStarted();
		assertEquals(RecieptDetailsActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals(20001, reopened.getIntExtra("rid", 0));
		assertEquals("Салат летний", reopened.getStringExtra("recieptTitle"));

		// On the edit form this button deletes the recipe after confirmation, removing its
		// favourite too, and returns to RecieptsActivity.
		touch(form, R.id.addRecClearForm);
		assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
		clickDialogButton(R.id.testDialogYesButton);
		assertTrue(RecieptsDbHelper.isJournalEmpty());
		assertFalse(RecieptsDbHelper.isRecieptFavorite(20001));
		assertEquals(RecieptsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void bothFormsRefuseEmptyTextsAndNutrientsOver500OrEnergyOver5000() throws Exception {
		Activity add = openAddForm();
		// 501 proteins is over the limit while 500 fat is at it; 99999999999 carbs is too big, and
		// 5001 kcal is over 5000.
		fill(add, "", "", "", "501", "500", "99999999999", "5001");
		add.findViewById(R.id.addRecAddReciept).performClick();
		assertEquals("[1, 1, 1, 1, 0, 1, 1]", shownWarnings(add));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.addrec_warn_big_too_big),
				((TextView) add.findViewById(R.id.addRecEnergy_warn)).getText().toString());
		assertTrue(RecieptsDbHelper.isJournalEmpty());
		// The limits 500 and 5000 pass, and empty carbs are allowed.
		fill(add, "a", "b", "c", "500", "0", "", "5000");
		add.findViewById(R.id.addRecAddReciept).performClick();
		assertEquals("[0, 0, 0, 0, 0, 0, 0]", shownWarnings(add));
		assertFalse(RecieptsDbHelper.isJournalEmpty());

		// Edits the recipe just saved as 20001.
		Activity edit = Device.start(EditRecieptActivity.class, new Intent(home, EditRecieptActivity.class).putExtra("rid", 20001));
		fill(edit, "a", "", "c", "99999999999", "501", "", "5001");
		touch(edit, R.id.addRecAddReciept);
		assertEquals("[0, 1, 0, 1, 1, 0, 1]", shownWarnings(edit));
		// No dialog at all was shown, so a failing edit never reaches confirmation.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	private Activity openAddForm() throws Exception {
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		return Device.follow();
	}

	private static void choose(Activity form, int spinnerId, int position) {
		Spinner spinner = (Spinner) form.findViewById(spinnerId);
		// Layout and idling deliver the selection before the form is read.
		spinner.setSelection(position);
		Device.layout(spinner);
		Device.idle();
	}

	private static void fill(Activity form, String... values) {
		// Values map to FIELDS by index; passing fewer values leaves the later fields as they are.
		for (int i = 0; i < values.length; i++) {
			((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
		}
	}

	private static String shownWarnings(Activity form) {
		int[] shown = new int[WARNINGS.length];
		for (int i = 0; i < WARNINGS.length; i++) {
			shown[i] = form.findViewById(WARNINGS[i]).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return java.util.Arrays.toString(shown);
	}

	/** The edit screen reacts to touches, not clicks: a finger's press and lift through the window at the view's centre. */
	private static void touch(Activity form, int id) {
		View view = form.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Centre of the view in window coordinates, where the events are dispatched.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up with zero times and meta state form one tap.
			form.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		Device.idle();
	}

	private static void clickDialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Idling lets the dialog's action finish before the checks.
		Device.idle();
	}
}
