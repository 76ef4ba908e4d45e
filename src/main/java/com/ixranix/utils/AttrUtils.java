/*
 * Looks up a theme attribute's value through the context's theme.
 */
package com.ixranix.utils;

import android.content.Context;
import android.util.TypedValue;

public final class AttrUtils
{
	private AttrUtils()
	{
	}

	/** The colour that a theme attribute holds in the context's theme. */
	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference is followed to its final value. If the attribute is
		// not found, data keeps the TypedValue's initial value.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
