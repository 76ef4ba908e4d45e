/*
 * Screen helpers. They give the orientation as 0 or 1, convert the display rotation to degrees,
 * and run a paired slide that hides one view and shows another, both moving the same way by their
 * own width or height.
 */
package com.ixranix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class ScreenUtils
{
	/** The way the bars move: the old one leaves towards the second side, the new one comes from the first. */
	public enum Transition
	{
		LeftRight,
		RightLeft,
		UpDown,
		DownUp
	}

	private ScreenUtils()
	{
	}

	/** 0 in portrait, 1 in landscape. */
	public static int getOrientation(Context context)
	{
		// Square or undefined orientations also give 0.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
	}

	/** The display's rotation in degrees. */
	public static int getRotationAngle(Activity activity)
	{
		return toDegrees(activity.getWindowManager().getDefaultDisplay().getRotation());
	}

	/** A Surface.ROTATION_* constant in degrees. */
	public static int toDegrees(int surfaceRotation)
	{
		switch (surfaceRotation)
		{
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				// ROTATION_0 and any unknown value give 0.
				return 0;
		}
	}

	/** Hides from and shows to, sliding both the way the transition says. */
	public static void animateTransition(Context context, View from, View to, Transition transition)
	{
		// LeftRight gives dx 1: the old view slides from 0 to one width right, and the new one
		// slides from one width left to 0. UpDown does the same on y.
		int dx = transition == Transition.LeftRight ? 1 : transition == Transition.RightLeft ? -1 : 0;
		int dy = transition == Transition.UpDown ? 1 : transition == Transition.DownUp ? -1 : 0;
		// The system's short animation time, in milliseconds.
		long duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

		from.startAnimation(slide(0, dx, 0, dy, duration));
		// Visibility changes at once; only the movement is animated.
		from.setVisibility(View.INVISIBLE);
		to.setVisibility(View.VISIBLE);
		to.startAnimation(slide(-dx, 0, -dy, 0, duration));
	}

	private static Animation slide(float fromX, float toX, float fromY, float toY, long duration)
	{
		// The values are fractions of the view's own size, so 1 means one full width or height.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(duration);
		return animation;
	}
}
