// Shared part of the ad stand-ins: the ad service can't be reached here, so the only ads
// are those tests give, counted per ad kind.
package com.google.android.gms.ads;

import java.util.HashMap;
import java.util.Map;

abstract class TestAds
{
	private static final Map<Class<?>, Integer> available = new HashMap<>();

	private boolean loaded;

	static synchronized void give(Class<?> kind)
	{
		available.merge(kind, 1, Integer::sum);
	}

	// Takes one ad of this object's kind if a test has given one; returns whether it did.
	boolean take()
	{
		synchronized (TestAds.class)
		{
			int count = available.getOrDefault(getClass(), 0);
			if (count == 0)
			{
				return false;
			}
			available.put(getClass(), count - 1);
		}
		loaded = true;
		return true;
	}

	// Uses up the loaded ad; returns whether there was one.
	boolean consume()
	{
		boolean was = loaded;
		loaded = false;
		return was;
	}

	public boolean isLoaded()
	{
		return loaded;
	}
}
