/*
 * Saves downloaded ad bitmaps as PNG files in a subfolder of the app cache directory. Each saved
 * file is recorded in the shared SQLite adapter held by ASVAdSubManager, which must already be
 * open for writing. Lookups map a download URL to its local file through that table. Cleanup
 * deletes files older than one day together with their rows, matching each row by the file's
 * modification time.
 */
package com.miveto.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.miveto.sdk.init.ASVAdSubManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ASVCacheStore provides you to make internal cache in phone cache directory and remove when has been expired
 */
public class ASVCacheStore{

	/**
	 * The name of cache folder in cache directory
	 */
	private static final String CACHE_FILENAME = "cache";

	/**
	 * File Expiring period
	 */
	private static final long CACHE_FILE_EXPIRATION = 24 * 60 * 60 * 1000L;

	/**
	 * Get cache folder in phone cache directory. If not then create.
	 * @param context
	 * @return
	 */
	public static File getInternalCacheDir(Context context) {

		// Returns null when context is null. Otherwise the folder is created on first use; the
		// result of mkdirs is ignored, so the returned File may still point at a folder that does
		// not exist.
		File fullCacheDir = null;
		if(context != null){
			fullCacheDir = new File(context.getCacheDir(), CACHE_FILENAME);
			if(!fullCacheDir.exists())
				if(fullCacheDir != null) fullCacheDir.mkdirs();
		}
		return fullCacheDir;
	}

	/**
	 * Store image into cache folder
	 * @param context
	 * @param cacheUri
	 * @param image
	 */
	public static void saveCacheFile(Context context, String cacheUri, Bitmap image) {

		FileOutputStream outStream;
		// The name is the current time as day, month, two-digit year, 12-hour hour, minutes,
		// seconds and milliseconds, which gives 15 digits followed by .png.
		SimpleDateFormat format = new SimpleDateFormat("ddMMyyhhmmssSSS");
		Date dt = new Date();
		String fileLocalName = format.format(dt) + ".png";//image name
		File fullCacheDir = getInternalCacheDir(context);
		File fileUri = new File(fullCacheDir.toString(), fileLocalName);

		try {
			outStream = new FileOutputStream(fileUri);
			image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			// The stream is flushed and closed before the insert so that length() and
			// lastModified() describe the finished file. The stored lastModified is the key
			// cleanCaches later uses to delete the row.
			outStream.flush();
			outStream.close();

			// Any exception before this line skips the insert, so a failed write leaves no row and
			// the URL is downloaded again on the next caching pass.
			ASVAdSubManager.mySQLiteAdapter.insert(cacheUri, fileLocalName, fileUri.length(), fileUri.lastModified());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get cached image from cache folder
	 * @param context
	 * @param fileUri
	 * @return
	 */
	public static String getCacheFile(Context context, String fileUri) {

		File fullCacheDir = getInternalCacheDir(context);
		String filePath = null;
		String localFilename = ASVAdSubManager.mySQLiteAdapter.getLocalFilename(fileUri);
		// A URL with no row gives null, and so does a row whose file has been removed from disk.
		if(localFilename == null) return null;
		File drawFile = new File(fullCacheDir.toString(), localFilename);
		if(!drawFile.exists()) return null;
		else filePath = "\"file://" + drawFile.getAbsolutePath() + "\"";
		drawFile = null;

		return filePath;
	}

	/**
	 * Delete no needed cached images
	 * @param context
	 */
	public static void cleanCaches(Context context) {

		if(context != null){

			File fullCacheDir = getInternalCacheDir(context);
			if(fullCacheDir != null){
				File fileArray[] = fullCacheDir.listFiles();

				if(fileArray != null && fileArray.length > 0) {
					for(File file : fileArray) {
						// CACHE_FILE_EXPIRATION is 86,400,000 ms, and the test is >=, so a file
						// exactly that old is removed. The row goes first, found by the file's
						// lastModified as a decimal string, so that value must still equal the
						// UpdatedDate stored at save time.
						if((System.currentTimeMillis() - file.lastModified()) >= CACHE_FILE_EXPIRATION) {
							ASVAdSubManager.mySQLiteAdapter.deleteRow(String.valueOf(file.lastModified()));
							file.delete();
						}
					}
				}
			}
		}
	}
}
