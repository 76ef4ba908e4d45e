/*
 * Holds one shared instance; logCustom writes the event's string form to the log at info level
 * under the tag Analytics.
 */
package com.ixranix.utils;

import android.util.Log;

import com.crashlytics.android.answers.CustomEvent;

/** Records the app's analytics events; here they go to the Android log. */
public class Analytics
{
	private static final Analytics instance = new Analytics();

	public static Analytics getInstance()
	{
		return instance;
	}

	public void logCustom(CustomEvent event)
	{
		Log.i("Analytics", event.toString());
	}
}
