/*
 * Theme helpers: a fixed dialog style, and a status bar colour taken from the theme.
 */
package com.ixranix.utils;

import android.app.Activity;
import android.content.Context;

import com.ixranix.frames.flowers1.R;

public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	public static int getDialogTheme(Context context)
	{
		// Returns the same style for every context.
		return R.style.AppDialog;
	}

	/** Gives the status bar the theme's dark primary colour. */
	public static void applyTheme(Activity activity)
	{
		activity.getWindow().setStatusBarColor(AttrUtils.resolveColor(activity, R.attr.colorPrimaryDark));
	}
}
