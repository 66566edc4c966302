// A plain stand-in for the ad SDK's full-screen ad, which can't be had here: loading reaches no
// network, and show opens nothing but counts the showing, so that it can be seen.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private static int shownCount = 0;

	private boolean loaded = false;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void loadAd(AdRequest request)
	{
		loaded = true;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		shownCount++;
		loaded = false;
	}

	public static int getShownCount()
	{
		return shownCount;
	}
}
