/*
 * Starts share intents. One sends a local image file inside a chooser, using a content Uri from
 * FileProvider. The other opens a web share page for the app's store listing.
 */
package com.ixranix.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ixranix.frames.flowers1.R;

import java.io.File;

public final class ShareUtils
{
	private ShareUtils()
	{
	}

	/** Offers the picture to the apps that take an image, through the app's FileProvider. */
	public static void shareImage(Activity activity, String path)
	{
		// The authority is the package name plus .provider, so a FileProvider must be declared
		// under exactly that name.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
		// The read grant lets the chosen app open the content Uri.
		Intent send = new Intent(Intent.ACTION_SEND)
				.setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, uri)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.tShare)));
	}

	/** Opens Facebook's share page with the app's store page. */
	public static void publishFacebook(Activity activity)
	{
		String page = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
		// The store address is encoded so it stays a single query parameter.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(page))));
	}
}
