/*
 * Resolves a named folder under the shared Pictures directory and creates output files there. It
 * first checks that storage is mounted and makes the folder when it is missing.
 */
package com.ixranix.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Files for pictures, in a folder of the shared pictures directory. */
public final class MediaFileFactory
{
	private MediaFileFactory()
	{
	}

	public static File getMediaFolder(String folder)
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
	}

	/**
	 * A new, empty file in the folder, named fileName or, when that is null, with a new name from
	 * the date. Throws IOException when there is no storage.
	 */
	public static File getOutputMediaFile(String folder, String fileName) throws IOException
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			throw new IOException("No storage");
		}
		File dir = getMediaFolder(folder);
		// If the folder does not exist and mkdirs fails, the method ends with an IOException.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Cannot make " + dir);
		}
		if (fileName != null)
		{
			File file = new File(dir, fileName);
			// If a file of that name already exists, it is left as it is and returned.
			file.createNewFile();
			return file;
		}
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// createTempFile adds its own unique part after the prefix, so two saves in the same
		// second still get distinct names.
		return File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
	}
}
