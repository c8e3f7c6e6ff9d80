/*
 * Each public method runs one SQL query through query, which opens the bundled database file at
 * getDBPath on every call and returns the first column of every row as strings. Callers then turn
 * these into Spanned through Html.fromHtml or into booleans. When the file cannot be opened, every
 * list comes back empty instead of failing, so callers see zero categories rather than an
 * exception.
 */
package com.zalviro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Categories (MealTypes) and their subcategories from the bundled database, in id order, so a
 * list position is the id: a category position matches reciepts.type, a subcategory position
 * reciepts.subtype.
 */
public class CategoriesDBHelper extends AbstractDbHelper {

	public static Spanned[] getCategoriesFromDB(Context context) {
		return toSpanned(query(context, "SELECT type FROM MealTypes ORDER BY id", null));
	}

	/**
	 * A category counts as priced only when the column reads exactly "1"; any other value,
	 * including NULL, gives false.
	 */
	public static boolean[] getPricedCategories(Context context) {
		String[] priced = query(context, "SELECT priced FROM MealTypes ORDER BY id", null);
		boolean[] res = new boolean[priced.length];
		for (int i = 0; i < priced.length; i++) {
			res[i] = "1".equals(priced[i]);
		}
		return res;
	}

	public static ArrayList<ArrayList<Spanned>> getSubCategoriesFromDB(Context context) {
		ArrayList<ArrayList<Spanned>> res = new ArrayList<ArrayList<Spanned>>();
		// Runs one subcategory query per category id in id order, so the outer list's index lines
		// up with the getCategoriesFromDB array.
		for (String catId : query(context, "SELECT id FROM MealTypes ORDER BY id", null)) {
			res.add(new ArrayList<Spanned>(Arrays.asList(getSubCategoriesFromDB(context, Integer.valueOf(catId)))));
		}
		return res;
	}

	public static Spanned[] getSubCategoriesFromDB(Context context, int catId) {
		return toSpanned(getSubCategoriesFromDBAsStringArray(context, catId));
	}

	public static String[] getSubCategoriesFromDBAsStringArray(Context context, int catId) {
		// The category id is bound as a parameter rather than joined into the SQL text.
		return query(context, "SELECT title FROM SubTypes WHERE type = ? ORDER BY id",
				new String[] { String.valueOf(catId) });
	}

	private static Spanned[] toSpanned(String[] titles) {
		Spanned[] res = new Spanned[titles.length];
		for (int i = 0; i < titles.length; i++) {
			res[i] = Html.fromHtml(titles[i]);
		}
		return res;
	}

	/**
	 * The first column of every row; nothing while the database is not available.
	 */
	private static String[] query(Context context, String query, String[] args) {
		SQLiteDatabase db;
		try {
			// The catch covers a file that is missing or cannot be opened, for example before
			// DataBaseHelper has unzipped it.
			db = SQLiteDatabase.openDatabase(getDBPath(context) + "reciepts.mp3", null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			return new String[0];
		}
		Cursor result = db.rawQuery(query, args);
		// The array is sized from the row count before the loop, so i stays within it.
		String[] res = new String[result.getCount()];
		int i = 0;
		while (result.moveToNext()) {
			res[i++] = result.getString(0);
		}
		result.close();
		db.close();
		return res;
	}
}
