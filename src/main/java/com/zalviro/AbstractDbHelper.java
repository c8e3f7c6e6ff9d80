package com.zalviro;

import android.content.Context;
import android.os.Environment;

/**
 * Common base of the database helpers. The bundled reciepts.mp3 lies under getDBPath(context),
 * on internal or external storage as DataBaseHelper chose; the writable journal always lies under
 * DB_PATH.
 */
public abstract class AbstractDbHelper {

	protected Context context;

	protected static final String DB_PATH = Environment.getDataDirectory() + "/data/com.zalviro/databases/";

	public static String getDBPath(Context context) {
		return DataBaseHelper.isExternalStorageDefault(context)
				? Environment.getExternalStorageDirectory() + "/data/com.zalviro/databases/" : DB_PATH;
	}
}
