package com.zalviro.infgallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper class to put file from resources to the file cache
 */
public class FileCacheManager {

	private Context context;
	private FileFactory factory;

	public FileCacheManager(Context context) {
		this.context = context;
		this.factory = new FileFactory();
	}
	
	/**
	 * Returns the path to the cached image. If the image doesn't exist, it is saved to the cache first.
	 */
	public String saveImage(int resourceId) {
		File cacheFolder = getCacheFolder();
		File file = createCacheFile(cacheFolder, "defaultImage.png");
		// An existing file is returned as it is, with no decode and no rewrite.
		if (!file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			ByteArrayOutputStream stream = factory.createByteArrayOutputStream();
			// PNG is lossless, so Bitmap.compress ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] bytes = stream.toByteArray();
			// Write errors are only logged, and the path is returned even if nothing was written. A
			// partial file is removed, so a later call writes it again.
			writeFile(bytes, file);
		}
		return file.getPath();
	}

	private File getCacheFolder() {
		File cachedir = null;
		String state = Environment.getExternalStorageState();
		// The external cache is used only while storage is mounted, otherwise the internal cache
		// directory.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			cachedir = context.getExternalCacheDir();
		} else {
			cachedir = context.getCacheDir();
		}
		return cachedir;
	}

	private File createCacheFile(File cachedir, String name) {
		return factory.createFile(cachedir.getPath() + "/" + name);
	}

	private void writeFile(byte[] image, File file) {
		FileOutputStream output = null;
		try {
			output = factory.createFileOutputStream(file);
			output.write(image);
		} catch (FileNotFoundException e) {
			Log.e("FileCacheManager", "Ignored in TUT", e);
		} catch (IOException e) {
			Log.e("FileCacheManager", "Ignored in TUT", e);
			file.delete();
		} finally {
			// The stream is closed on every path, and a failure to close is ignored.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public class FileFactory {

		public File createFile(String path) {
			return new File(path);
		}

		public FileOutputStream createFileOutputStream(File file) throws FileNotFoundException {
			return new FileOutputStream(file);
		}

		public ByteArrayOutputStream createByteArrayOutputStream() {
			return new ByteArrayOutputStream();
		}
	}

}
