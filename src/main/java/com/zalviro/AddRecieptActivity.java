/*
 * Inflates the add form into the base screen's content frame, wires two linked spinners and three
 * buttons, and on Add reads the seven fields by index through FIELDS and WARNINGS, which must stay
 * in the same order. Each read shows or hides its field's warning and may raise isWarn, so the
 * whole form is checked before anything is saved. Only a form with no warnings is written through
 * RecieptsDbHelper, after which the catalog opens on the chosen category and subcategory and this
 * screen finishes.
 */
package com.zalviro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Form for the user's own recipe, saved to the journal. The edit screen reuses its layout.
 */
public class AddRecieptActivity extends BaseRecieptsActivity {
	/**
	 * Root of the inflated form; every field and warning lookup goes through it rather than
	 * through the activity.
	 */
	private LinearLayout mainContainer;
	private Spinner spinnerCat;
	private Spinner spinnerSubCat;
	/**
	 * Shared by showWarning and butAddClick for one validation pass; it is only ever set to true
	 * by showWarning.
	 */
	private boolean isWarn;

	/**
	 * Index i here pairs with index i in WARNINGS; readText takes indexes 0 to 2 and readNumber
	 * takes 3 to 6.
	 */
	private static final int[] FIELDS = { R.id.addRecTitleValue, R.id.addRecIngridientsValue, R.id.addRecRecieptValue,
			R.id.addRecProteinValue, R.id.addRecFatValue, R.id.addRecCarboValue, R.id.addRecEnergyValue };
	private static final int[] WARNINGS = { R.id.addRecTitle_warn, R.id.addRecIngridients_warn, R.id.addRecReciept_warn,
			R.id.addRecProtein_warn, R.id.addRecFat_warn, R.id.addRecCarbo_warn, R.id.addRecEnergy_warn };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The form is added to the frame supplied by the base activity's layout, not set as the
		// whole content view.
		FrameLayout content = (FrameLayout) findViewById(R.id.content_frame_main);
		mainContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.add_reciept, null);
		content.addView(mainContainer);

		spinnerCat = (Spinner) mainContainer.findViewById(R.id.addRecTypeValue);
		spinnerSubCat = (Spinner) mainContainer.findViewById(R.id.addRecSubTypeValue);
		spinnerCat.setAdapter(createAdapter(getResources().getStringArray(R.array.categories)));
		// The position is the category id; its subcategories are reloaded on each choice.
		spinnerCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A new adapter resets the subcategory choice to its first item; when the query
				// finds nothing, the spinner is left with no items.
				spinnerSubCat.setAdapter(createAdapter(
						CategoriesDBHelper.getSubCategoriesFromDBAsStringArray(getBaseContext(), position)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mainContainer.findViewById(R.id.addRecAddReciept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				butAddClick();
			}
		});
		mainContainer.findViewById(R.id.addRecClearForm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				butClearClick();
			}
		});
		mainContainer.findViewById(R.id.editBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButtonClick();
			}
		});
	}

	private ArrayAdapter<String> createAdapter(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Checks the form as the edit screen does: texts must not be empty, a blank number counts as
	 * 0, nutrients may be at most 500 and energy at most 5000. A valid recipe is saved and its
	 * subcategory list opened.
	 */
	public void butAddClick() {
		// Cleared first so that a corrected form is not blocked by warnings from an earlier
		// attempt.
		isWarn = false;
		String title = readText(0);
		String ingridients = readText(1);
		String reciept = readText(2);
		// Example: "600" is over 500 and shows the warning, "" is returned as "0", and "12a"
		// becomes Integer.MAX_VALUE and warns too.
		String protein = readNumber(3, 500, R.string.addrec_warn_small_too_big);
		String fat = readNumber(4, 500, R.string.addrec_warn_small_too_big);
		String carbo = readNumber(5, 500, R.string.addrec_warn_small_too_big);
		// Energy has its own limit and message: 4800 passes, while 5200 shows the big-value
		// warning.
		String energy = readNumber(6, 5000, R.string.addrec_warn_big_too_big);
		// All seven fields are read before this check, so every failing field shows its warning at
		// the same time.
		if (isWarn) {
			Toast.makeText(this, getString(R.string.warns), Toast.LENGTH_SHORT).show();
			return;
		}
		// Tracked only for a valid form, just before the save.
		Utility.trackAction(getBaseContext(), Utility.CATEGORY_ADD, Utility.ACTION_ADD_RECIEPT_ADD, Utility.LABEL_ADD);
		int catId = spinnerCat.getSelectedItemPosition();
		// With no subcategories loaded, the spinner has no selection and this is
		// AdapterView.INVALID_POSITION, which is -1.
		int subCatId = spinnerSubCat.getSelectedItemPosition();
		// The numbers are saved as the normalised strings from readNumber, so a blank nutrient is
		// stored as "0".
		RecieptsDbHelper.addReciept(new Reciept(catId, subCatId, title, protein, fat, carbo, energy, ingridients, reciept,
				"", "", "", ""));

		// The catalog opens on the new recipe's category and subcategory through the catId and
		// subCatId extras, and finish keeps the form out of the back stack.
		Intent myIntent = new Intent(getBaseContext(), RecieptsCatalogActivity.class);
		myIntent.putExtra("catId", catId);
		myIntent.putExtra("subCatId", subCatId);
		startActivity(myIntent);
		finish();
	}

	public void butClearClick() {
		Utility.trackAction(getBaseContext(), Utility.CATEGORY_ADD, Utility.ACTION_ADD_RECIEPT_CLEAN, Utility.LABEL_ADD);
		// Relies on FIELDS and WARNINGS having the same length; isWarn is left as it is until the
		// next Add resets it.
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) mainContainer.findViewById(FIELDS[i])).setText("");
			mainContainer.findViewById(WARNINGS[i]).setVisibility(View.INVISIBLE);
		}
	}

	public void backButtonClick() {
		Utility.trackAction(getBaseContext(), Utility.CATEGORY_ADD, Utility.ACTION_ADD_RECIEPT_CANCEL, Utility.LABEL_ADD);
		finish();
	}

	/**
	 * Only an exactly empty string warns, so a field holding only spaces passes and is returned as
	 * typed.
	 */
	private String readText(int field) {
		String text = ((EditText) mainContainer.findViewById(FIELDS[field])).getText().toString();
		showWarning(field, text.equals("") ? R.string.addrec_warn_empty : 0);
		return text;
	}

	/**
	 * Returns the parsed value rather than the typed text, so "007" comes back as "7".
	 */
	private String readNumber(int field, int maxValue, int tooBigWarning) {
		String text = ((EditText) mainContainer.findViewById(FIELDS[field])).getText().toString();
		Integer value = toNumber(text);
		showWarning(field, value > maxValue ? tooBigWarning : 0);
		return value.toString();
	}

	/**
	 * warning 0 hides the field's warning.
	 */
	private void showWarning(int field, int warning) {
		TextView warningView = (TextView) mainContainer.findViewById(WARNINGS[field]);
		// INVISIBLE rather than GONE keeps the space reserved for the warning, so the form does
		// not shift when warnings appear.
		warningView.setVisibility(warning == 0 ? View.INVISIBLE : View.VISIBLE);
		if (warning != 0) {
			// The argument is a string resource id, so the matching text is shown.
			warningView.setText(warning);
			isWarn = true;
		}
	}
}
