// Stand-in for Google's rewarded ad: there is no ad unless a test gives one with addTestAd();
// a shown ad is watched to the end, so the reward is earned.
package com.google.android.gms.ads;

import android.content.Context;

public class RewardedAd extends TestAds
{
	public static void addTestAd()
	{
		give(RewardedAd.class);
	}

	public RewardedAd(Context context)
	{
	}

	/**
	 * Unlike the real ad, this takes no load callback; the outcome shows only through isLoaded().
	 */
	public void loadAd()
	{
		take();
	}

	public void show(Runnable onUserEarnedReward)
	{
		if (consume() && onUserEarnedReward != null)
		{
			onUserEarnedReward.run();
		}
	}
}
