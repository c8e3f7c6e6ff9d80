/*
 * Computes a nutrition breakdown for one recipe kept in the app's SQLite file. It reads the
 * recipe's ingredient lines, turns each "name: amount unit" line into grams, looks up protein,
 * fat, carbohydrate and kcal per 100 g for that product, and scales them by the weight. The result
 * is newline-separated text with one semicolon-separated row per product, then a total row and a
 * per-100-g row. Each lookup opens and closes its own database connection. The ids field is shared
 * state: reading the ingredients clears it, and each product found appends its id, so getIds
 * reflects the latest getIngridientsBreakDown call.
 */
package com.zalviro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DecimalFormat;

public class IngridientsBreakDown extends AbstractDbHelper{
	
	/**
	 * Recipe id used by every read of the ingredient text.
	 */
	private int id;
	/**
	 * Ingredient text read once at construction; getIngridientsBreakDown reads the database again
	 * rather than using this copy.
	 */
	private String ingridients;
	
	/**
	 * Comma-separated ids of the products matched by getCalories; emptied each time getIngridients
	 * runs.
	 */
	private String ids;

	/**
	 * Context is set before the ingredients are read, because getIngridients needs it to build the
	 * database path.
	 */
	public IngridientsBreakDown(int id, Context con) {
		this.id = id;
		this.context = con;
		this.ingridients = getIngridients(id);
	}

	/**
	 * Joins the ingredient column of every row with this id using newlines; with no matching row
	 * the result is "". It also resets ids, so a later breakdown starts a fresh id list.
	 */
	private String getIngridients(int id) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDBPath(context)+"reciepts.mp3", null, SQLiteDatabase.OPEN_READWRITE);

		String query = "SELECT id, ingridients FROM reciepts WHERE id = "+id;
		
		Cursor c = db.rawQuery(query, null);
		
		String res = "";
		
		ids = "";
		
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			
			String ingr = c.getString(1);
			
			res += (res.equals("")?"":"\n")+ingr;
			
			c.moveToNext();
		}
		
		c.close();
		db.close();
		
		return res;
	}
	
	public String getIngridientsBreakDown(){
		
				
		String ingr = getIngridients(this.id);
		
		String res = "";
		
		int weight = 0;
		float p = 0,f = 0,c = 0,k = 0;
		
		DecimalFormat df = new DecimalFormat("#.#");
		
		String[] tmpArr = ingr.split("\n");
		
		for (String tmp : tmpArr){
			
			// Only lines with a colon are parsed; lines marked "по вкусу" are skipped because they
			// carry no amount.
			if (tmp.contains(":")&&!tmp.contains("по вкусу")){
			
			// bzhu holds "protein;fat;carbo;kkal" per 100 g, so each nutrient is weight × value /
			// 100; for example 500 g with protein 10 adds 50.
			String bzhu = getCalories(getProductFromIngridString(tmp));	
			
			weight+=getProductWeightFromIngridString(tmp);
			p+=(float)getProductWeightFromIngridString(tmp)*Float.valueOf(bzhu.split(";")[0])/100;
			f+=(float)getProductWeightFromIngridString(tmp)*Float.valueOf(bzhu.split(";")[1])/100;
			c+=(float)getProductWeightFromIngridString(tmp)*Float.valueOf(bzhu.split(";")[2])/100;
			k+=(float)getProductWeightFromIngridString(tmp)*Float.valueOf(bzhu.split(";")[3])/100;
			
			
			// Row format is name;grams;protein;fat;carbo;kcal, with each nutrient formatted to at
			// most one decimal.
			res += (res.equals("")?"":"\n")+getProductFromIngridString(tmp)+";"+getProductWeightFromIngridString(tmp)+";"+df.format(getProductWeightFromIngridString(tmp)*Float.valueOf(bzhu.split(";")[0])/100)+";"+df.format(getProductWeightFromIngridString(tmp)*Float.valueOf(bzhu.split(";")[1])/100)+";"+df.format(getProductWeightFromIngridString(tmp)*Float.valueOf(bzhu.split(";")[2])/100)+";"+df.format(getProductWeightFromIngridString(tmp)*Float.valueOf(bzhu.split(";")[3])/100);
		
			}
		}
		
		// Totals are added only when some weight was counted, which also keeps the per-100-g
		// division away from zero; for example a 500 g total with 50 protein gives 10 per 100 g.
		if (weight > 0){
			res += (res.equals("")?"":"\n"+"Всего;"+df.format(weight)+";"+df.format(p)+";"+df.format(f)+";"+df.format(c)+";"+df.format(k));
			
			res += (res.equals("")?"":"\n"+"В 100гр.;"+df.format(100)+";"+df.format(p*100/weight)+";"+df.format(f*100/weight)+";"+df.format(c*100/weight)+";"+df.format(k*100/weight));
		}

		return res;
	}
	
	/**
	 * Matches a product whose altertitle contains the name between semicolons, so one product can
	 * list several names. Only the first matching row is used, and its id is appended to ids.
	 */
	private String getCalories(String alttitle){
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDBPath(context)+"reciepts.mp3", null, SQLiteDatabase.OPEN_READWRITE);
		
		String query = "SELECT protein, fat, carbo, kkal, id FROM products WHERE altertitle like ?";
		
		Cursor c = db.rawQuery(query, new String[]{"%;"+alttitle+";%"});
		
		// Only the first match is used. A product missing from the table counts as zero.
		if (!c.moveToNext()) {
			c.close();
			db.close();
			return "0;0;0;0";
		}
		
		String res = c.getString(0)+";"+c.getString(1)+";"+c.getString(2)+";"+c.getString(3);
		
		ids += (ids.equals("")?"":", ")+c.getString(4);
		
		c.close();
		db.close();
			
		return res;
	}
	
	/**
	 * Text before the first colon, trimmed, is the product name used for every lookup.
	 */
	private static String getProductFromIngridString(String ingrid){
		
		return ingrid.split(":")[0].trim();
	}
	
	/**
	 * Converts the amount to grams. Piece, glass, spoon and pack units multiply the amount by the
	 * product's own weight column for that unit; kg and l multiply by 1000; g and ml are taken as
	 * is; cloves count 4 each; any other unit gives 0. For example "Мука: 1/2 кг" gives 0.5 × 1000
	 * = 500.
	 */
	private int getProductWeightFromIngridString(String ingrid){
		
		return (isUnit(getWeightUnitsFromIngridString(ingrid))?Math.round(getWeightValueFromIngridString(ingrid)*getCustomWeight(getProductFromIngridString(ingrid),"unit")):
		(isGlass(getWeightUnitsFromIngridString(ingrid))?Math.round(getWeightValueFromIngridString(ingrid)*getCustomWeight(getProductFromIngridString(ingrid), "glass")):
		(isBspoon(getWeightUnitsFromIngridString(ingrid))?Math.round(getWeightValueFromIngridString(ingrid)*getCustomWeight(getProductFromIngridString(ingrid), "bspoon")):
		(isSspoon(getWeightUnitsFromIngridString(ingrid))?Math.round(getWeightValueFromIngridString(ingrid)*getCustomWeight(getProductFromIngridString(ingrid), "sspoon")):
		(isPack(getWeightUnitsFromIngridString(ingrid))?Math.round(getWeightValueFromIngridString(ingrid)*getCustomWeight(getProductFromIngridString(ingrid), "pack")):
		(isKiloOrLitres(getWeightUnitsFromIngridString(ingrid))?Math.round(getWeightValueFromIngridString(ingrid)*1000):
			(isGramsOrMillis(getWeightUnitsFromIngridString(ingrid))?Math.round(getWeightValueFromIngridString(ingrid))
					:(isZubchiki(getWeightUnitsFromIngridString(ingrid))?Math.round(getWeightValueFromIngridString(ingrid)*4):0))))))));	
		
	}
	
	/**
	 * The unit is the text after the colon with fractions rewritten and then digits, commas and
	 * spaces removed, so " 1/2 кг" becomes "кг". Dots stay, which is why the unit checks list
	 * dotted forms too.
	 */
	private String getWeightUnitsFromIngridString(String ingrid){
		
		return ingrid.split(":")[1].replace("1/2", "0,5").replace("1/3", "0,333").replace("2/3", "0,666").replace("1/4", "0,25").replace("3/4", "0,75").replace("1/8", "0,125").replace("1/6", "0,166").replaceAll("[0123456789, ]", "").trim();
	}
	
	/**
	 * Applies the same fraction rewriting as the unit, so "1/2" reads as "0,5" before
	 * getFloatValue parses it.
	 */
	private float getWeightValueFromIngridString(String ingrid){
		
		return getFloatValue(ingrid.split(":")[1].replace("1/2", "0,5").replace("1/3", "0,333").replace("2/3", "0,666").replace("1/4", "0,25").replace("3/4", "0,75").replace("1/8", "0,125").replace("1/6", "0,166"));
	}
	
	private boolean isZubchiki(String measure){
		return (measure.equalsIgnoreCase("зубчик")||measure.equalsIgnoreCase("зубчика")||measure.equalsIgnoreCase("зубчиков")||measure.equalsIgnoreCase("зубчик.")||measure.equalsIgnoreCase("зубчика."));
	}
	
	private boolean isGramsOrMillis(String measure){
		return (measure.equalsIgnoreCase("мл.")||measure.equalsIgnoreCase("мл")||measure.equalsIgnoreCase("гр.")||measure.equalsIgnoreCase("гр")||measure.equalsIgnoreCase("г")||measure.equalsIgnoreCase("г."));
	}
	
	private boolean isKiloOrLitres(String measure){
		return (measure.equalsIgnoreCase("л.")||measure.equalsIgnoreCase("л")||measure.equalsIgnoreCase("кг.")||measure.equalsIgnoreCase("кг"));
	}
	
	private boolean isSspoon(String measure){
		return measure.equalsIgnoreCase("ч.л.");
	}
	
	private boolean isBspoon(String measure){
		return (measure.equalsIgnoreCase("ст.л.")||measure.equalsIgnoreCase("ст.л"));
	}
	
	private boolean isUnit(String measure){
		return (measure.equalsIgnoreCase("шт.")||measure.equalsIgnoreCase("шт"));
	}
	
	/**
	 * Cans, bunches and packets are all weighed through the same "pack" column.
	 */
	private boolean isPack(String measure){
		return (isBank(measure)||isBunch(measure)||isPacket(measure));
	}
	
	private boolean isBank(String measure){
		return (measure.equalsIgnoreCase("банка")||measure.equalsIgnoreCase("банки")||measure.equalsIgnoreCase("банка."));
	}
	
	private boolean isBunch(String measure){
		return (measure.equalsIgnoreCase("пучок")||measure.equalsIgnoreCase("пучка"));
	}
	
	private boolean isPacket(String measure){
		return (measure.equalsIgnoreCase("пакета")||measure.equalsIgnoreCase("пакетик")||measure.equalsIgnoreCase("пакет")||measure.equalsIgnoreCase("пакетик.")||measure.equalsIgnoreCase("упаковки"));
	}
	
	private boolean isGlass(String measure){
		return (measure.equalsIgnoreCase("стакан")||measure.equalsIgnoreCase("стакан.")||measure.equalsIgnoreCase("стакана")||measure.equalsIgnoreCase("стакана.")||measure.equalsIgnoreCase("стаканов")||measure.equalsIgnoreCase("стаканов."));
	}
	
	
	/**
	 * field is placed into the SQL as a column name; the callers here pass only unit, glass,
	 * bspoon, sspoon or pack. The result is the whole-gram value from the first matching row.
	 */
	private int getCustomWeight(String alttitle, String field){
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDBPath(context)+"reciepts.mp3", null, SQLiteDatabase.OPEN_READWRITE);
		
		String query = "SELECT "+field+" FROM products WHERE altertitle like ?";
		
		Cursor c = db.rawQuery(query, new String[]{"%;"+alttitle+";%"});
		
		// A product missing from the table weighs nothing.
		if (!c.moveToNext()) {
			c.close();
			db.close();
			return 0;
		}
		
		int res = c.getInt(0);
		
		c.close();
		db.close();
		
		return res;
	}
	
	private float getFloatValue(String ingridient){
		
		try {
			 Float.valueOf(ingridient.replaceAll("[^0123456789,]", "").replace(",", "."));		    
		  } catch (NumberFormatException e) {
		    // не число
		    return 0;
		  }
		
		// Keeps digits and commas and turns the comma into a point, e.g. "0,5 кг" gives 0.5; text
		// that is no number, such as a unit with no amount, counts as 0 above.
		return Float.valueOf(ingridient.replaceAll("[^0123456789,]", "").replace(",", "."));
		
	}
	
	private int getIntValue(String ingridient){
		
		return Integer.valueOf(ingridient.replaceAll("[^0123456789]", ""));
		
	}
	
	/**
	 * Ids of the products found during the latest breakdown; this stays empty until
	 * getIngridientsBreakDown runs, because the read done by the constructor clears it.
	 */
	public String getIds(){
		return ids;
	}

}
