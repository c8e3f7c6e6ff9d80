/*
 * Stores a single int under dbStatus. DataBaseHelper sets in-progress before unzipping, then ok,
 * not-enough-space or unknown, and the public checks compare the stored value with those codes.
 * Only setStatusUnknown is public; the other setters are package-private.
 */
package com.zalviro;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Status of the bundled database build, kept in the default shared preferences.
 */
public class DbProperties {

	private static final String DB_STATUS = "dbStatus";
	/**
	 * Also the value returned when nothing has been stored yet, so a fresh install reads as
	 * unknown.
	 */
	private static final int STATUS_UNKNOWN = 0;
	private static final int STATUS_IN_PROGRESS = 1;
	private static final int STATUS_OK = 2;
	private static final int STATUS_NOT_ENOUGH_SPACE = 3;

	public static boolean isDbStatusOk(Context context) {
		return getStatus(context) == STATUS_OK;
	}

	public static boolean isDbStatusInProgress(Context context) {
		return getStatus(context) == STATUS_IN_PROGRESS;
	}

	public static boolean isDbStatusNotEnoughSpace(Context context) {
		return getStatus(context) == STATUS_NOT_ENOUGH_SPACE;
	}

	public static void setStatusUnknown(Context context) {
		setStatus(context, STATUS_UNKNOWN);
	}

	static void setStatusInProgress(Context context) {
		setStatus(context, STATUS_IN_PROGRESS);
	}

	static void setStatusOk(Context context) {
		setStatus(context, STATUS_OK);
	}

	static void setStatusNotEnoughSpace(Context context) {
		setStatus(context, STATUS_NOT_ENOUGH_SPACE);
	}

	private static int getStatus(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(DB_STATUS, STATUS_UNKNOWN);
	}

	private static void setStatus(Context context, int status) {
		// commit writes synchronously, so a status read right afterwards sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(DB_STATUS, status).commit();
	}
}
