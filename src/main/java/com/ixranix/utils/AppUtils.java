/*
 * Reads the purchase flag from the default shared preferences to decide whether locked frames stay
 * locked.
 */
package com.ixranix.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public final class AppUtils
{
	private AppUtils()
	{
	}

	/** Some frames are locked unless the app was bought (preference bAppComprada). */
	public static boolean shouldLockImages(Context context)
	{
		// Defaults to false, so images stay locked until the flag is written as true.
		return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bAppComprada", false);
	}
}
