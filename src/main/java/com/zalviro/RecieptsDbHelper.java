/*
 * Loads recipe rows into parallel arrays for list display, and keeps a separate journal database
 * of user recipes, favorites and recently viewed ids. Every read goes through
 * getRecieptsFromDb(String, Context, boolean). It runs the same WHERE clause against the bundled
 * recipe database and the journal, then fills reciepts, recieptsListView and priced so that one
 * index names one recipe in all three. The constructors choose the clause: all rows, a caller's
 * clause, or an id list read from the favorites or recent tables. Each static method opens the
 * journal, does one insert, update, delete or lookup, and closes it again.
 */
package com.zalviro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.Spanned;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RecieptsDbHelper extends AbstractDbHelper {
	
	/**
	 * Recipes from the last load stored through setReciepts; bundled-database rows come first,
	 * then journal rows.
	 */
	private Reciept[] reciepts;
	/**
	 * Display text per recipe, index-aligned with reciepts; it includes category names when the
	 * load was made with isForSearch true.
	 */
	private Spanned[] recieptsListView;
	/**
	 * Per-recipe flag, index-aligned with reciepts: true when the joined MealTypes priced column
	 * is exactly 1, and always false for journal rows.
	 */
	private boolean [] priced;
	
	public Reciept[] getReciepts() {
		return reciepts;
	}

	public void setReciepts(Reciept[] reciepts) {
		this.reciepts = reciepts;
	}
	
	public Spanned[] getRecieptsListView() {
		return recieptsListView;
	}
	
	public boolean[] getPricedReciepts() {
		return priced;
	}


	/**
	 * Loads every recipe from both databases, with no WHERE clause.
	 */
	public RecieptsDbHelper(Context context){
		
		setReciepts(getRecieptsFromDb(context));
		
	}
	
	/**
	 * Contruct object from recent ids
	 */
	public RecieptsDbHelper(boolean dummy,Context context) {
		
		// The boolean only selects this overload and is never read. The recent ids arrive newest
		// first as a list such as "12, 7, 3". A copy is kept because ids is rewritten into a
		// clause below.
		String ids = getRecentIds(context);
		String recentIds = ids;
		
		// An empty list would produce "IN ()", so a clause that is never true is used instead, and
		// the load returns no rows.
		if (ids.equalsIgnoreCase(""))
			ids = "WHERE 10=11";
		else
			ids = "WHERE id IN ("+ids+")";
			
		setReciepts(getRecieptsFromDb(ids, context,false));
		// The IN query returns rows in database order, so this restores the newest-first order
		// read from the recent table.
		sortByIds(recentIds);
	}
	
	/**
	 * Puts the rows in the order of the ids ("12, 7, 3"), as each database returns its rows in id
	 * order.
	 */
	private void sortByIds(String ids) {
		// An id's position in this list is its sort key. An id missing from the list gets -1 and
		// sorts ahead of every listed id.
		final List<String> order = Arrays.asList(ids.split(", "));
		// Sorting row indices instead of recipes lets one permutation reorder all three parallel
		// arrays.
		Integer[] rows = new Integer[reciepts.length];
		for (int i = 0; i < rows.length; i++)
			rows[i] = i;
		// With ids "12, 7, 3" and rows loaded as ids 3, 7, 12, the keys are 2, 1, 0, so rows
		// becomes [2, 1, 0].
		Arrays.sort(rows, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return order.indexOf(String.valueOf(reciepts[a].getId())) - order.indexOf(String.valueOf(reciepts[b].getId()));
			}
		});
		Reciept[] sorted = new Reciept[rows.length];
		Spanned[] sortedListView = new Spanned[rows.length];
		boolean[] sortedPriced = new boolean[rows.length];
		for (int i = 0; i < rows.length; i++) {
			sorted[i] = reciepts[rows[i]];
			sortedListView[i] = recieptsListView[rows[i]];
			sortedPriced[i] = priced[rows[i]];
		}
		// All three arrays are replaced together, which keeps their index alignment.
		setReciepts(sorted);
		recieptsListView = sortedListView;
		priced = sortedPriced;
	}

	/**
	 * Contruct object from favorites ids
	 */	
	public RecieptsDbHelper(Context context,boolean isFavorites) {
		
		// isFavorites only selects this overload. Favorites keep the row order the query returns;
		// unlike recent ids, they are not re-sorted.
		String ids = getFavoritesIds(context);
		
		if (ids.equalsIgnoreCase(""))
			ids = "WHERE 10=11";
		else
			ids = "WHERE id IN ("+ids+")";
			
		setReciepts(getRecieptsFromDb(ids, context,false));
	}
	
	/**
	 * Loads with a caller-supplied clause such as "WHERE type=0 OR type=8 "; isForSearch is passed
	 * on to choose list text with category names.
	 */
	public RecieptsDbHelper(String where, Context context,boolean isForSearch){
		
		setReciepts(getRecieptsFromDb(where, context, isForSearch));
		
	}
	
	/**
	 * Joins every favorites rid into a list such as "4, 20001" and returns "" when the table is
	 * empty. The context argument is not read, because the journal path comes from DB_PATH.
	 */
	private String getFavoritesIds(Context context) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		String query = "SELECT rid FROM favorites";
		Cursor result = db.rawQuery(query, null);
		String res="";
		
		result.moveToFirst();
		
		while (!result.isAfterLast()) {
			
			// The separator is added only once res is non-empty, so the list never starts with a
			// comma.
			res +=(res.equalsIgnoreCase("")?"":", ") + result.getInt(0);
			
		 	result.moveToNext(); 

		}
		
		result.close();

		db.close();
		
		
		return res;
	}


	/**
	 * Uses the same list format as getFavoritesIds, ordered by recent row id descending.
	 * addToRecent deletes and re-inserts a rid, giving it a new row that this ordering ranks by
	 * its id.
	 */
	private String getRecentIds(Context context) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		String query = "SELECT rid FROM recent ORDER BY id DESC";
		Cursor result = db.rawQuery(query, null);
		String res="";
		
		result.moveToFirst();
		
		while (!result.isAfterLast()) {
			
			res +=(res.equalsIgnoreCase("")?"":", ") + result.getInt(0);
			
		 	result.moveToNext(); 

		}

		Log.d("DBG", "Recent ids: "+res);
		result.close();

		db.close();
		
		
		return res;
		
		
	}


	/**
	 * Select reciepts from Db by category.
	 * @param catId - main category id
	 * @param subCatId - subcategory id 
	 */
	public Reciept[] getRecieptsFromDb(int catId, int subCatId, Context context){
		
		// Builds a clause such as "WHERE type = 3 AND subType =1". The qualifying replace turns "
		// type" into " r.type" but leaves subType alone, because no space comes before its "Type".
		// Only the recieptsListView and priced fields change here; reciepts keeps its old value.
		return getRecieptsFromDb("WHERE type = " + catId + 
                                 " AND subType =" + subCatId,
                                 context, false);
	}
	
	
	/**
	 * Method to check if database is available
	 * @param context
	 * @return True if available
	 */
	public static boolean isDbAvailable(Context context){
		
			SQLiteDatabase db = null;
			
			boolean res;
			

            try {
                // Opening the bundled database file is the test: a failed open throws
                // SQLiteException and yields false, and a successful open is closed at once.
                db = SQLiteDatabase.openDatabase(getDBPath(context)+"reciepts.mp3", null, SQLiteDatabase.OPEN_READWRITE);

                db.close();

                res = true;

            } catch (SQLiteException e) {
                res = false;
            }

            return res;
	}
		
	/**
	 * Get reciepts by SQL where clause
	 * @param where - SQL where clause
	 * @param context
	 * @param isForSearch - whether to include category name
	 * @return - List of Reciepts
	 */
	public Reciept[] getRecieptsFromDb(String where, Context context,boolean isForSearch){
		
		// Opens the bundled recipe database under the context's database path; the journal below
		// is found under DB_PATH instead.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDBPath(context)+"reciepts.mp3", null, SQLiteDatabase.OPEN_READWRITE);
		
		// Use left join to get paid info
		String query = "SELECT title, protein, fat, carbohydrate, energy, ingridients, reciept, description, r.id AS id, m.priced AS priced, m.type, imageUrl, photo" + 
						" FROM reciepts AS r LEFT JOIN MealTypes AS m ON m.id = r.type " + where.replace(" type", " r.type").replace(" id", " r.id");
		// The same clause is run on both databases. The replaces qualify columns as r.type and
		// r.id because MealTypes also has id and type, so "WHERE id IN (3, 7)" becomes "WHERE r.id
		// IN (3, 7)".
		SQLiteDatabase db_journal = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		
		Cursor result = db.rawQuery(query, null);
		// The journal query has no priced, imageUrl or photo columns, so m.type is at index 9 here
		// rather than 10.
		query = "SELECT title, protein, fat, carbohydrate, energy, ingridients, reciept, description, r.id, m.type" + 
				" FROM reciepts AS r LEFT JOIN MealTypes AS m ON m.id = r.type " + where.replace(" type", " r.type").replace(" id", " r.id");
		Cursor result_journal = db_journal.rawQuery(query, null);
		

		// Arrays are sized for both result sets, and i is shared by both loops. With 5 bundled
		// rows and 2 journal rows, the journal recipes land at indices 5 and 6.
		Reciept[] reciepts = new Reciept[result.getCount() + result_journal.getCount()];
		// These fields are overwritten on every call, even when the caller discards the returned
		// array.
		recieptsListView = new Spanned[result.getCount() + result_journal.getCount()];
		priced = new boolean[result.getCount() + result_journal.getCount()];

		
		Reciept rcpt;

		
		int i = 0;
		
		result.moveToFirst();
		
		while (!result.isAfterLast()) {
			
			int id = result.getInt(8);

			// Column 9 is m.priced from the LEFT JOIN, and only a value of exactly 1 marks the
			// recipe as priced.
			priced[i] = result.getInt(9) == 1;
			String title = result.getString(0);
			String proteins = result.getString(1);
			String fat = result.getString(2);
			String carbohydrate = result.getString(3);
			String energy = result.getString(4);
			String ingridients = result.getString(5);
			String reciept = result.getString(6);
			String description = result.getString(7);
			String type = result.getString(10);
			String imageUrl = result.getString(11);
			String imageVkUrl = result.getString(12);

			
			rcpt = new Reciept (id, 0, title, proteins, fat, carbohydrate, energy, ingridients, reciept, description, type, imageUrl, imageVkUrl);
			
			
			recieptsListView[i] = isForSearch?rcpt.getListViewWithCategories(context):rcpt.getListView(context);
			reciepts[i++] = rcpt;
			

		 	result.moveToNext(); 

		}
		
		
		result.close();
		result_journal.moveToFirst();
		while (!result_journal.isAfterLast()) {

			int id = result_journal.getInt(8);

			// Journal recipes are never marked priced and carry empty image URLs.
			priced[i] = false;

			String title = result_journal.getString(0);
			String proteins = result_journal.getString(1);
			String fat = result_journal.getString(2);
			String carbohydrate = result_journal.getString(3);
			String energy = result_journal.getString(4);
			String ingridients = result_journal.getString(5);
			String reciept = result_journal.getString(6);
			String description = result_journal.getString(7);
            String type = result_journal.getString(9);
			String imageUrl = "";
			String imageVkUrl = "";
			
			rcpt = new Reciept (id, 0, title, proteins, fat, carbohydrate, energy, ingridients, reciept, description, type, imageUrl, imageVkUrl);
			
			
			recieptsListView[i] = isForSearch?rcpt.getListViewWithCategories(context):rcpt.getListView(context);
			reciepts[i++] = rcpt;
			
			
			result_journal.moveToNext();
			
		}
		
		result_journal.close();

		// Both databases are opened and closed within each call, so no handle outlives it.
		db.close();
		db_journal.close();
		
		
		return reciepts;
		
	}
	
	/**
	 * Save receipiet to journal database
	 */
	public static void addReciept(Reciept reciept) {
		
		// Writes one user recipe into the journal reciepts table.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		
		ContentValues newValues = new ContentValues();
		
		// The first journal recipe gets id 20001; later inserts put no id and leave it to the
		// database. isJournalEmpty opens its own journal connection while this one is open.
		if (isJournalEmpty())
			newValues.put("id", 20001);
		
		newValues.put("title", reciept.getTitle());
		newValues.put("ingridients", reciept.getIngridients());
		newValues.put("reciept", reciept.getReciept());
		newValues.put("protein", reciept.getProteins());
		newValues.put("fat", reciept.getFat());
		newValues.put("carbohydrate", reciept.getCarbohydarate());
		newValues.put("energy", reciept.getEnergy());
		// The Reciept's id field carries the category and is stored as type. getRecieptForEdit
		// reads type back through setId, so the mapping is symmetric.
		newValues.put("type", reciept.getId());
		newValues.put("subtype", reciept.getSubId());
		// The lower-cased title is stored as the description.
		newValues.put("description", reciept.getTitle().toLowerCase());
		
		db.insert("reciepts", null, newValues);
		
		db.close();
		
	}
	

	/**
	 * Update receipts
	 */
	public static void updateReciept(Reciept reciept,int rid) {
		
		// Overwrites the ten editable columns of the journal row with this id, mapped as in
		// addReciept; if no row matches, nothing changes.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		
		ContentValues newValues = new ContentValues();
		
		
		newValues.put("title", reciept.getTitle());
		newValues.put("ingridients", reciept.getIngridients());
		newValues.put("reciept", reciept.getReciept());
		newValues.put("protein", reciept.getProteins());
		newValues.put("fat", reciept.getFat());
		newValues.put("carbohydrate", reciept.getCarbohydarate());
		newValues.put("energy", reciept.getEnergy());
		newValues.put("type", reciept.getId());
		newValues.put("subtype", reciept.getSubId());
		newValues.put("description", reciept.getTitle().toLowerCase());
		

		db.update("reciepts",newValues, "id = "+rid,null);
		

		db.close();
		
	}
	
	
	/**
	 * Get reciept object from journal to edit
	 */
	public static Reciept getRecieptForEdit(int rid) {
		
		// Reads one journal row back into a Reciept: type goes to setId and subtype to setSubId,
		// mirroring addReciept and updateReciept.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		
		String query = "SELECT title, protein, fat, carbohydrate, energy, ingridients, reciept, description, type, subtype FROM reciepts WHERE id = " + rid;
			
		Reciept reciept = new Reciept();
		
		Cursor result = db.rawQuery(query, null);
		
		// With no matching row, the Reciept from the no-argument constructor is returned
		// unchanged.
		if (result.moveToFirst()) {
			
			reciept.setId(result.getInt(8));
			reciept.setSubId(result.getInt(9));
			reciept.setTitle(result.getString(0));
			reciept.setProteins(result.getString(1));
			reciept.setFat(result.getString(2));
			reciept.setCarbohydarate(result.getString(3));
			reciept.setEnergy(result.getString(4));
			reciept.setIngridients(result.getString(5));
			reciept.setReciept(result.getString(6));
			reciept.setDescription(result.getString(7));
			
			
		}
		
		result.close();
		db.close();
		
		return reciept;
		
	}

	/**
	 * Delete receipt from journal database
	 * @param rid
	 */
	public static void removeReciept(int rid) {
		
		// Deletes the journal row, then its favorites entry through removeFromFavorites, which
		// opens its own connection after this one closes.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		
		db.delete("reciepts", "id = "+rid, null);
		
		db.close();
		
		removeFromFavorites(rid);
		
	}
	
	private Reciept[] getRecieptsFromDb(Context context) {
		
		// An empty clause adds nothing after the join, so every row of both databases is loaded.
		return getRecieptsFromDb("",context,false);
	}
	
	/**
	 * Check whether the receipt is favorite
	 * @param rid
	 * @return True if the receipt is favorite
	 */
	public static boolean isRecieptFavorite(int rid) {
		
		// Returns true when one or more favorites rows hold this rid.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		String query = "SELECT rid FROM favorites WHERE rid = " + rid;
			
		boolean res = false;
		
		Cursor result = db.rawQuery(query, null);
		
		if (result.getCount() > 0) {
			
			res = true;
			
		}
		
		result.close();

		db.close();
		
		return res;
		
	}
	
	/**
	 * Check if journal is empty
	 */
	public static boolean isJournalEmpty() {
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		// SQLite table names are case-insensitive, so Reciepts is the same journal table
		// addReciept writes to. LIMIT 1 keeps the count at 0 or 1.
		String query = "SELECT id AS count FROM Reciepts LIMIT 1";
			
		boolean res = false;
		
		Cursor result = db.rawQuery(query, null);
		
		if (result.getCount() <= 0) {
			
			res = true;
			
		}
		
		result.close();
		
		db.close();
		
		return res;
	}
	
	/**
	 * Add receipt to favorites list
	 */
	public static void addToFavorites(int rid) {
		
		// Inserts one favorites row holding rid.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		
		ContentValues newValues = new ContentValues();
		newValues.put("rid", rid);
		
		db.insert("favorites", null, newValues);
		
		db.close();
		
	}
	
	/**
	 * Remove receipt from favorites list
	 */
	public static void removeFromFavorites(int rid) {
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);
		
		// Deletes every favorites row with this rid.
		db.delete("favorites", "rid = "+rid, null);
		
		db.close();

	}
	
	/**
	 * Add to recent list
	 */
	public static void addToRecent(int rid) {
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + "journal", null, SQLiteDatabase.OPEN_READWRITE);

		// Deleting first keeps each rid in recent at most once. The insert then adds it as a new
		// row, which getRecentIds orders by id descending.
		db.delete("recent", "rid = "+rid, null);

		ContentValues newValues = new ContentValues();
		newValues.put("rid", rid);

		db.insert("recent", null, newValues);
		
		db.close();

	}
	
	
}
