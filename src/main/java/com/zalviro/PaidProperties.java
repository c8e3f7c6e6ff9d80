/*
 * Reads and writes the flags in the default shared preferences that gate ads, premium and paid
 * tips, plus a stored version code and a first-start time. The ad and premium flags default to on
 * and are only ever set to off here; the tips flag defaults to off and is only set to on.
 * isFirstTimeStart and isNewVersion compare against the versionCode that updateVersion stores, and
 * isPaidNotShowPeriod measures from the time that updateStartTime stores.
 */
package com.zalviro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class PaidProperties {
	public static final String PREFS_NAME = "RecieptsPrefs";
	
	public static boolean isAdvOn(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("advOn", true);
	}
	
	public static boolean isAdvOnTimeLimited(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("advOnTimeLimited", true);
	}
	
	public static boolean isPremiumOn(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("premiumOn", true);
	}
	
	public static boolean isPaidTipsOn(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("tipsOn", false);
	}
	
	/**
	 * Compares the stored versionCode, 0 when never stored, with the installed one. For example,
	 * stored 12 and installed 13 gives true; before updateVersion has run, any nonzero installed
	 * code gives true.
	 */
	public static boolean isNewVersion(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int version = pInfo.versionCode;
		return prefs.getInt("versionCode", 0) != version;
	}
	
	public static void updatePaidTipsOn(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor prefEdit = prefs.edit();
    	prefEdit.putBoolean("tipsOn", true);
    	// commit writes synchronously, so the flag is saved before PaidActivity finishes right
    	// after this call.
    	prefEdit.commit();
	}
	
	public static void updatePremiumOn(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor prefEdit = prefs.edit();
    	prefEdit.putBoolean("premiumOn", false);
    	prefEdit.commit();
	}
	
	public static void updateAdvOn(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor prefEdit = prefs.edit();
    	prefEdit.putBoolean("advOn", false);
    	prefEdit.commit();
	}
	
	public static void updateVersion(Context context){
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int version = pInfo.versionCode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor prefEdit = prefs.edit();
    	prefEdit.putInt("versionCode", version);
    	prefEdit.commit();
	}
	
	/**
	 * True until updateVersion has stored a version code, as long as the installed code is not 0.
	 */
	public static boolean isFirstTimeStart(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int version = prefs.getInt("versionCode", 0);
		return (version == 0);
	}
	
	public static void updateStartTime(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor prefEdit = prefs.edit();
    	prefEdit.putLong("firstStartTime", System.currentTimeMillis());
    	prefEdit.commit();
	}
	
	/**
	 * True for one day after updateStartTime. For example, a stored 1,000 ms stays true until
	 * currentTimeMillis reaches 86,401,000. With no stored time the base is 0, so the result is
	 * false.
	 */
	public static boolean isPaidNotShowPeriod(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long setupMillis = prefs.getLong("firstStartTime", 0);
		long millis = System.currentTimeMillis();
		// one day in milliseconds
		return ((setupMillis + 86400000L) > millis);
	}
}
