/*
 * Static helpers for named menus kept in the menu table of the journal SQLite file under the app's
 * data directory. Each method opens the file read-write, runs one insert or query, and closes its
 * cursor and the database before returning, so no connection is held between calls.
 */
package com.zalviro;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;

public class MenuDBHelper {
	private static final String DB_NAME = "journal";
	//default path
	private static final String DB_PATH = Environment
			.getDataDirectory() + "/data/com.zalviro/databases/";

	/**
	 * Inserts a new row on every call, so a repeated name adds a second row instead of replacing
	 * the first.
	 */
	public static void saveMenuToDb(String name, String menu) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
				SQLiteDatabase.OPEN_READWRITE);

		ContentValues newValues = new ContentValues();

		newValues.put("name", name);
		newValues.put("menu", menu);

		db.insert("menu", null, newValues);

		db.close();
	}

	/**
	 * The name must exist in the table; when several rows share it, the first row returned
	 * supplies the string.
	 */
	public static String loadMenuFromDb(String menuName) {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
				SQLiteDatabase.OPEN_READWRITE);

		String query = "SELECT menu FROM menu WHERE name = ?";
		Cursor result = db.rawQuery(query, new String[] { menuName });
		result.moveToFirst();
		
		String res = result.getString(0);
		
		result.close();
		db.close();

		return res;
	}

	public static Spanned[] loadAllMenus() {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
				SQLiteDatabase.OPEN_READWRITE);

		// ORDER BY id DESC lists the newest saves first, and the array is sized from the cursor's
		// row count.
		String query = "SELECT name FROM menu ORDER BY id DESC";
		Cursor result = db.rawQuery(query, null);
		
		Spanned[] res = new Spanned[result.getCount()];
		int i = 0;
		result.moveToFirst();
		while (!result.isAfterLast()) {
			res[i] = Html.fromHtml(result.getString(0));
			
			i++;
			result.moveToNext();
		}

		result.close();
		db.close();

		return res;
	}
}
