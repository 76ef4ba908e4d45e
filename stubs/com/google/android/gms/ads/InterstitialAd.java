// Stand-in for Google's interstitial ad: there is no ad unless a test gives one with addTestAd();
// a shown ad is closed by the user at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd extends TestAds
{
	private AdListener listener;

	public static void addTestAd()
	{
		give(InterstitialAd.class);
	}

	public InterstitialAd(Context context)
	{
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The listener is called at once, inside loadAd, whereas the real ad loads asynchronously and
	 * calls back later.
	 */
	public void loadAd()
	{
		boolean got = take();
		if (listener != null)
		{
			if (got)
			{
				listener.onAdLoaded();
			}
			else
			{
				listener.onAdFailedToLoad(3); // 3 = no fill
			}
		}
	}

	public void show()
	{
		if (consume() && listener != null)
		{
			listener.onAdOpened();
			listener.onAdClosed();
		}
	}
}
