// Stand-in for the Crashlytics crash-reporting service, which can't be had here:
// it writes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	public static void log(int priority, String tag, String msg)
	{
		Log.println(priority, tag, msg);
	}

	/**
	 * Nothing is sent anywhere, unlike Crashlytics, which records the throwable as a non-fatal
	 * report.
	 */
	public static void logException(Throwable throwable)
	{
		Log.e("Crashlytics", String.valueOf(throwable.getMessage()), throwable);
	}
}
