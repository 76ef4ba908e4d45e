/*
 * Bitmap helpers. One decodes a resource at a reduced power-of-two sample size, one clears an
 * ImageView, and one sets a file as the wallpaper and shows a message whether or not that worked.
 */
package com.ixranix.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixranix.frames.flowers1.R;

import java.io.IOException;

public final class ImageUtils
{
	private ImageUtils()
	{
	}

	/** The view lets go of its picture. It is not recycled: resource drawables share theirs. */
	public static void releaseBitmap(ImageView view)
	{
		view.setImageDrawable(null);
	}

	/** Decodes the resource at the largest power-of-two reduction that keeps reqWidth x reqHeight. */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = 1;
		// Doubles the sample size while halving once more still meets both requested sides. For a
		// 4000x3000 image with 800x600 requested, the size goes 1, 2, 4 and stops, because 4000 /
		// 8 = 500 is below 800; the result is 1000x750.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight)
		{
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static void setWallpaper(Context context, String path)
	{
		try
		{
			// setBitmap can throw IOException, which leads to the error message.
			WallpaperManager.getInstance(context).setBitmap(BitmapFactory.decodeFile(path));
			Toast.makeText(context, R.string.tWallpaper, Toast.LENGTH_SHORT).show();
		}
		catch (IOException e)
		{
			Toast.makeText(context, R.string.eErrorCargarFichero, Toast.LENGTH_SHORT).show();
		}
	}
}
