/*
 * Reads tip texts for a comma list of product ids from the bundled database. When paid tips are
 * off and ten or more tips match, it returns the first ten plus the tipsPay string.
 */
package com.zalviro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TipsDbHelper extends AbstractDbHelper {

	/**
	 * Row count of the last getTips query, taken before any cap.
	 */
	private int count;
	
	public TipsDbHelper(Context context) {
		// Stores the context in the field inherited from the base class; getTips uses it for the
		// paid check, the database path and the string resource.
		this.context=context;
	}
	
	public int getCount() {
		return count;
	}
	
	/**
	 * Get tips for the given product ids
	 */
	public String[] getTips(String prods) {
		
		boolean isTipsPaid = PaidProperties.isPaidTipsOn(context);
		final int UNPAID_TIPS_COUNT = 10;
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDBPath(context)+"reciepts.mp3", null, SQLiteDatabase.OPEN_READWRITE);
		String query = "SELECT tiptext FROM tips WHERE pid IN ("+prods+")";
		Cursor result = db.rawQuery(query, null);
		
		count = result.getCount();
		
		// Show all tips if they are paid or there are fewer than the unpaid limit
		boolean isPaidVersion = (isTipsPaid || result.getCount()<UNPAID_TIPS_COUNT );
		
		
		
		String [] res;
		
		// The unpaid case has ten tip slots plus one for the tipsPay text. With 25 matching tips,
		// indices 0 to 9 hold tips and index 10 holds the text.
		if (isPaidVersion)
			res = new String[result.getCount()];
		else
			res = new String[UNPAID_TIPS_COUNT+1];
		int i = 0;

		result.moveToFirst();
		
		while (!result.isAfterLast()) {
			
			res[i] = result.getString(0);
			
			// Breaks right after storing the tenth tip, so the loop never writes the final slot.
			if (!isPaidVersion && i==UNPAID_TIPS_COUNT-1)
				break;
		 	result.moveToNext(); 
		 	i++;
		}
		result.close();

		db.close();
		
		if (!isPaidVersion)
		    res[res.length-1] = context.getString(R.string.tipsPay);
		
		
		return res;
		
	}
	
	
}
