/*
 * Builds a four-meal daily menu (breakfast, two dinner courses, supper) by picking random recipes
 * from a SQLite database, either by explicit recipe ids or by per-meal type/subtype filters. Each
 * pick goes through getBlock, which fills a query template with a WHERE clause from getWhereFor,
 * orders by the meal type's priced flag and then randomly, and reads one row into a Reciept. The
 * four chosen recipes are held in fields that later drive the HTML summaries from formatBlock and
 * the portion-scaled nutrition table from getNutrition. Every public entry point opens the
 * database, does its picks and closes it in a finally block.
 */
package com.zalviro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Сервисный класс для генирирования меню и сопутсвующих данных
 * 
 */
public class MenuMaker {

	private Reciept breakfastBlock;
	private Reciept dinnerBlock1;
	private Reciept dinnerBlock2;
	private Reciept supperBlock;

	private static final String DB_NAME = "reciepts.mp3";

	private static final String DB_PATH = Environment
			.getDataDirectory() + "/data/com.zalviro/databases/";
	private static String EXT_DB_PATH = Environment
			.getExternalStorageDirectory() + "/data/com.zalviro/databases/";

	private Context context;

	/**
	 * Reports whether dinner course 1 prefers priced recipes, either because a priced menu was
	 * asked for or because getBlock picked a priced recipe.
	 */
	public boolean isDinner1Paid() {
		return dinner1Paid;
	}

	/**
	 * Per-meal preference for priced recipes, passed to getBlock by regenerate; only dinner1Paid
	 * is changed by the shown code.
	 */
	private boolean breakfastPaid = false;
	private boolean dinner1Paid = false;
	private boolean dinner2Paid = false;
	private boolean supperPaid = false;

	private HashMap<String, Integer> products;

	/**
	 * Uses the external-storage directory when DataBaseHelper.isExternalStorageDefault returns
	 * true, otherwise the app's internal data directory.
	 */
	private static String getDBPath(Context context) {
		return DataBaseHelper.isExternalStorageDefault(context) ? EXT_DB_PATH
				: DB_PATH;
	}

	/**
	 * Rebuilds a known menu from ids shaped "breakfast;dinner1,dinner2;supper", e.g. "5;7,9;12"
	 * loads recipe 5, then 7 and 9, then 12; a string with fewer parts throws an index exception,
	 * which escapes after the database is closed.
	 */
	public MenuMaker(String ids, Context context) {
		this.context = context;
		String[] tmpArr = ids.split(";");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDBPath(context)
				+ DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		try {
			setBreakfastBlock(getBlock("WHERE r.id = ? ",
					new String[] { tmpArr[0] }, db, false));
			setDinnerBlock1(getBlock("WHERE r.id = ? ",
					new String[] { tmpArr[1].split(",")[0] }, db, false));
			setDinnerBlock2(getBlock("WHERE r.id = ? ",
					new String[] { tmpArr[1].split(",")[1] }, db, false));
			setSupperBlock(getBlock("WHERE r.id = ? ",
					new String[] { tmpArr[2] }, db, false));
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Конструктор меню
	 * 
	 * @param priced
	 *            Определяет, нужно ли в обязательном порядке включить в меню
	 *            пищу повышеннной стоимости
	 * @param context
	 */
	public MenuMaker(boolean priced, Context context) {
		this.context = context;
		setMenu(priced);
	}

	/**
	 * Picks all four meals against a single open connection; only dinner course 1 can be forced
	 * toward priced recipes.
	 */
	private void setMenu(boolean priced) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				getDBPath(context) + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);

		try {
			setBreakfastBlock(getBlock(getWhereForBreakfast(), db, false));
			// Remembers the choice so that regenerateDinner1 keeps the same priced ordering. Set
			// before the pick, so that getBlock's mark for a priced recipe stays.
			dinner1Paid = priced;
			setDinnerBlock1(getBlock(getWhereForDinner1(), db, priced));
			setDinnerBlock2(getBlock(getWhereForDinner2(), db, false));
			setSupperBlock(getBlock(getWhereForSupper(), db, false));
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	public void regenerateBreakfast() {
		regenerate(BREAKFAST_BLOCK_ID);
	}

	public void regenerateDinner1() {
		regenerate(DINNER1_BLOCK_ID);
	}

	public void regenerateDinner2() {
		regenerate(DINNER2_BLOCK_ID);
	}

	public void regenerateSupper() {
		regenerate(SUPPER_BLOCK_ID);
	}

	/**
	 * Генерирует случайный продукт
	 * 
	 * @param mealId
	 *            локальный Id приема пищи (начиная с ноля)
	 */
	private void regenerate(int mealId) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				getDBPath(context) + DB_NAME, null,
				SQLiteDatabase.OPEN_READWRITE);
		try {
			switch (mealId) {
			case BREAKFAST_BLOCK_ID:
				setBreakfastBlock(getBlock(getWhereForBreakfast(), db,
						breakfastPaid));
				break;
			case DINNER1_BLOCK_ID:
				setDinnerBlock1(getBlock(getWhereForDinner1(), db,
						dinner1Paid));
				break;
			case DINNER2_BLOCK_ID:
				setDinnerBlock2(getBlock(getWhereForDinner2(), db,
						dinner2Paid));
				break;
			case SUPPER_BLOCK_ID:
				setSupperBlock(getBlock(getWhereForSupper(), db,
						supperPaid));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	private Reciept getBlock(String whereParam, SQLiteDatabase db, boolean priced)
			throws SQLException {
		return getBlock(whereParam, null, db, priced);
	}

	/**
	 * The placeholder is swapped for the WHERE clause; ORDER BY priced DESC puts priced meal types
	 * first when priced is true, and random() breaks ties, so LIMIT 1 yields a random recipe from
	 * the preferred group.
	 */
	private Reciept getBlock(String whereParam, String[] whereArgs,
			SQLiteDatabase db, boolean priced) throws SQLException {
		String query = ""
				+ "SELECT r.id, r.type, r.subtype, r.title, r.ingridients, r.protein, "
				+ "r.fat, r.carbohydrate, r.energy, m.priced, r.reciept, r.description, "
				+ "r.imageUrl, r.photo, m.priced " + "FROM reciepts AS r "
				+ "LEFT JOIN mealtypes AS m ON m.id = r.type "
				+ "<-condition->" + "ORDER BY priced " + (priced ? "DESC " : "ASC ") + ", random() "
				+ "LIMIT 1";
		Cursor result = db.rawQuery(query.replace("<-condition->", whereParam), whereArgs);

		// An empty result makes the following getInt throw; constructors let this escape, while
		// regenerate catches it.
		result.moveToFirst();

		Reciept res = new Reciept(result.getInt(0), result.getInt(2),
				result.getString(3), result.getString(5),
				result.getString(6), result.getString(7),
				result.getString(8), result.getString(4),
				result.getString(10), result.getString(11),
				result.getString(1), result.getString(12),
				result.getString(13)
				);
		// Column 14 is m.priced; a priced pick sets dinner1Paid whichever meal is being filled, so
		// later dinner 1 regenerations sort priced recipes first.
		if (result.getInt(14) == 1) {
			dinner1Paid = true;
		}
		result.close();
		return res;
	}

	/**
	 * Each entry is "type,subtype" separated by ";", where "*" accepts any subtype of that type;
	 * getWhereFor turns the list into SQL.
	 */
	private static final String breakfast = "3,2;4,1;4,3;4,4;16,2;16,4;12,*";

	private static final String dinner1 = "0,*;16,3;13,1";

	private static final String dinner2 = "2,*;14,0";

	private static final String supper = "1,*;3,1;3,3;3,4;3,5;3,6;4,2;6,*;7,*;8,*;16,1;16,5;14,1;14,2;14,3;13,2;13,3";

	private static final int BREAKFAST_BLOCK_ID = 0;

	private static final int DINNER1_BLOCK_ID = 1;

	private static final int DINNER2_BLOCK_ID = 2;

	private static final int SUPPER_BLOCK_ID = 3;

	/**
	 * Функция, позволяющая получить данные о калорийности, энерегетической
	 * ценности для каждого из продуктов
	 */
	public String[] getNutrition() {
		// Each row is "title;portion;protein;fat;carbohydrate;energy"; values are multiplied by
		// portion/100, so 200 gives ×2 and 300 gives ×3, e.g. protein "12.5" at 200 becomes "25"
		// with the "#.#" pattern.
		String[] res = new String[5];
		DecimalFormat df = new DecimalFormat("#.#");
		res[0] = "" + getBreakfastBlock().getTitle() + ";" + 200 + ";"
				+ df.format(Float.valueOf(getBreakfastBlock().getProteins()) * 2)
				+ ";"
				+ df.format(Float.valueOf(getBreakfastBlock().getFat()) * 2)
				+ ";"
				+ df.format(Float.valueOf(getBreakfastBlock().getCarbohydarate()) * 2)
				+ ";"
				+ df.format(Float.valueOf(getBreakfastBlock().getEnergy()) * 2);
		res[1] = "" + getDinnerBlock1().getTitle() + ";" + 300 + ";"
				+ df.format(Float.valueOf(getDinnerBlock1().getProteins()) * 3)
				+ ";"
				+ df.format(Float.valueOf(getDinnerBlock1().getFat()) * 3)
				+ ";"
				+ df.format(Float.valueOf(getDinnerBlock1().getCarbohydarate()) * 3)
				+ ";"
				+ df.format(Float.valueOf(getDinnerBlock1().getEnergy()) * 3);
		res[2] = "" + getDinnerBlock2().getTitle() + ";" + 200 + ";"
				+ df.format(Float.valueOf(getDinnerBlock2().getProteins()) * 2)
				+ ";"
				+ df.format(Float.valueOf(getDinnerBlock2().getFat()) * 2)
				+ ";"
				+ df.format(Float.valueOf(getDinnerBlock2().getCarbohydarate()) * 2)
				+ ";"
				+ df.format(Float.valueOf(getDinnerBlock2().getEnergy()) * 2);
		res[3] = "" + getSupperBlock().getTitle() + ";" + 300 + ";"
				+ df.format(Float.valueOf(getSupperBlock().getProteins()) * 3)
				+ ";"
				+ df.format(Float.valueOf(getSupperBlock().getFat()) * 3)
				+ ";"
				+ df.format(Float.valueOf(getSupperBlock().getCarbohydarate()) * 3)
				+ ";"
				+ df.format(Float.valueOf(getSupperBlock().getEnergy()) * 3);

		// Totals use the same multipliers as the rows, so they equal the sum of the four rows
		// before rounding; the 1000 in the total row is 200+300+200+300.
		Float proteins = Float.valueOf(getBreakfastBlock().getProteins()) * 2
				+ Float.valueOf(getDinnerBlock1().getProteins()) * 3
				+ Float.valueOf(getDinnerBlock2().getProteins()) * 2
				+ Float.valueOf(getSupperBlock().getProteins()) * 3;
		Float fat = Float.valueOf(getBreakfastBlock().getFat()) * 2
				+ Float.valueOf(getDinnerBlock1().getFat()) * 3
				+ Float.valueOf(getDinnerBlock2().getFat()) * 2
				+ Float.valueOf(getSupperBlock().getFat()) * 3;
		Float carbo = Float.valueOf(getBreakfastBlock().getCarbohydarate()) * 2
				+ Float.valueOf(getDinnerBlock1().getCarbohydarate()) * 3
				+ Float.valueOf(getDinnerBlock2().getCarbohydarate()) * 2
				+ Float.valueOf(getSupperBlock().getCarbohydarate()) * 3;
		Float energy = Float.valueOf(getBreakfastBlock().getEnergy()) * 2
				+ Float.valueOf(getDinnerBlock1().getEnergy()) * 3
				+ Float.valueOf(getDinnerBlock2().getEnergy()) * 2
				+ Float.valueOf(getSupperBlock().getEnergy()) * 3;
		res[4] = "Всего;1000;" + df.format(proteins) + ";" + df.format(fat)
				+ ";" + df.format(carbo) + ";" + df.format(energy);

		return res;
	}

	/**
	 * Keeps the part before ":" of each line, e.g. "Milk: 200\nEggs: 2" gives "Milk, Eggs"; after
	 * countIngridients names, "..." is appended with no comma, as in "a, b, c, d, e...".
	 */
	private String formatIngridients(String s, int countIngridients) {
		String[] tmpArr = s.split("\n");
		int i = 1;
		s = "";
		for (String tmp : tmpArr) {
			if (i > countIngridients) {
				s += "...";
				break;
			}
			if (!s.equals(""))
				s += ", ";
			s += tmp.split(":")[0];
			i++;
		}
		return s;
	}

	/**
	 * For "0,*;16,3" this returns "WHERE (r.type = 0) OR (r.type = 16 AND r.subtype = 3) "; the
	 * trailing space lets the template's ORDER BY follow directly.
	 */
	private String getWhereFor(String ids) {
		String[] tmpArr = ids.split(";");
		String res = "";
		for (String tmp : tmpArr) {
			res += (res.equals("") ? "WHERE " : "OR ") + "(r.type = "
					+ (tmp.split(",")[0])
					+ (tmp.split(",")[1].equals("*") ? ") " : " AND r.subtype = "
							+ tmp.split(",")[1] + ") ");
		}
		return res;
	}

	public String getWhereForBreakfast() {
		return getWhereFor(breakfast);
	}

	public String getWhereForDinner1() {
		return getWhereFor(dinner1);
	}

	public String getWhereForDinner2() {
		return getWhereFor(dinner2);
	}

	public String getWhereForSupper() {
		return getWhereFor(supper);
	}

	/**
	 * Renders title, up to five ingredient names and the nutrient line as HTML; nutrient labels
	 * come from string resources, so the context must be set.
	 */
	private String formatBlock(Reciept block) {
		return "<b>" + block.getTitle() + "</b>" + "<br><small>"
				+ formatIngridients(block.getIngridients(), 5)
				+ "</small><br/><br/><b><small>"
				+ context.getString(R.string.menu_protein) + ": "
				+ block.getProteins() + ", "
				+ context.getString(R.string.menu_fat) + ": " + block.getFat()
				+ ", " + context.getString(R.string.menu_carbo) + ": "
				+ block.getCarbohydarate() + ", " + block.getEnergy()
				+ context.getString(R.string.menu_energy) + "</small></b>";
	}

	public Reciept getBreakfastBlock() {
		return breakfastBlock;
	}

	public Reciept getDinnerBlock1() {
		return dinnerBlock1;
	}

	public Reciept getDinnerBlock2() {
		return dinnerBlock2;
	}

	public Reciept getSupperBlock() {
		return supperBlock;
	}

	/**
	 * Html.fromHtml turns the markup into styled text; a null block fails in formatBlock.
	 */
	public Spanned getFormatedBreakfastBlock() {
		return Html.fromHtml(formatBlock(breakfastBlock));
	}

	public void setBreakfastBlock(Reciept breakfastBlock) {
		this.breakfastBlock = breakfastBlock;
	}

	public Spanned getFormatedDinner1Block() {
		return Html.fromHtml(formatBlock(dinnerBlock1));
	}

	public Spanned getFormatedDinner2Block() {
		return Html.fromHtml(formatBlock(dinnerBlock2));
	}

	public void setDinnerBlock1(Reciept dinnerBlock1) {
		this.dinnerBlock1 = dinnerBlock1;
	}

	public void setDinnerBlock2(Reciept dinnerBlock2) {
		this.dinnerBlock2 = dinnerBlock2;
	}

	public Spanned getFormatedSupperBlock() {
		return Html.fromHtml(formatBlock(supperBlock));
	}

	public void setSupperBlock(Reciept supperBlock) {
		this.supperBlock = supperBlock;
	}

}
