package com.zalviro;

import android.database.sqlite.SQLiteDatabase;

/**
 * Brings a journal copied by an earlier version up to the schema the code reads.
 */
public class DbMigrationHelper extends AbstractDbHelper {

	public static void migrateDb() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		// Saved day menus (MenuDBHelper)
		db.execSQL("CREATE TABLE IF NOT EXISTS menu (id INTEGER PRIMARY KEY, name TEXT, menu TEXT)");
		db.close();
	}
}
