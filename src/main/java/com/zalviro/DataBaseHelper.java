package com.zalviro;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies a database shipped in the assets to where the helpers open it: the zipped recipes to
 * getDBPath(context)+"reciepts.mp3", the journal to DB_PATH+"journal".
 */
public class DataBaseHelper extends AbstractDbHelper {

	private static final String DB_NAME = "reciepts.mp3";
	private static final String EXTERNAL_STORAGE_DEFAULT = "externalStorageDefault";

	private String assetName;

	public DataBaseHelper(Context context, String assetName) {
		this.context = context;
		this.assetName = assetName;
	}

	/**
	 * Unzips the bundled database to internal storage, or to external storage when only that has
	 * room for it, and records the outcome in DbProperties.
	 */
	public void createDataBase(Context context) {
		DbProperties.setStatusInProgress(context);
		try {
			ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName));
			ZipEntry entry = zip.getNextEntry();
			boolean external = false;
			if (!hasRoom(Environment.getDataDirectory(), entry.getSize())) {
				external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
						&& hasRoom(Environment.getExternalStorageDirectory(), entry.getSize());
				if (!external) {
					zip.close();
					DbProperties.setStatusNotEnoughSpace(context);
					return;
				}
			}
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(EXTERNAL_STORAGE_DEFAULT, external).commit();
			new File(getDBPath(context)).mkdirs();
			copy(zip, new FileOutputStream(getDBPath(context) + DB_NAME));
			DbProperties.setStatusOk(context);
		} catch (IOException e) {
			Log.e("DataBaseHelper", "Database unzip failed", e);
			DbProperties.setStatusUnknown(context);
		}
	}

	/**
	 * Copies the asset to DB_PATH only when no database of that name is there, so the user's own
	 * data survives an update.
	 */
	public void createWithoutRewrite(Context context) {
		File db = new File(DB_PATH + assetName);
		if (db.exists()) {
			return;
		}
		try {
			new File(DB_PATH).mkdirs();
			copy(context.getAssets().open(assetName), new FileOutputStream(db));
		} catch (IOException e) {
			Log.e("DataBaseHelper", "Journal copy failed", e);
		}
	}

	/**
	 * True when the data partition has at least the given number of kilobytes free.
	 */
	public static boolean isEnoughSpace(Context context, int kiloBytes) {
		return hasRoom(Environment.getDataDirectory(), kiloBytes * 1024L);
	}

	public static boolean isExternalStorageDefault(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(EXTERNAL_STORAGE_DEFAULT, false);
	}

	private static boolean hasRoom(File partition, long bytes) {
		return new StatFs(partition.getPath()).getAvailableBytes() >= bytes;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		out.close();
		in.close();
	}
}
