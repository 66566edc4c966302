/*
 * Wraps an AdMob banner and an interstitial for one activity. loadBanner finds the banner view in
 * the activity's current layout, and any failure is only logged. hideBanner and showBanner assume
 * loadBanner already found the view, which isBannerMissing lets callers check. showInterstitial
 * needs a prior loadInterstitial and shows the ad only once it has finished loading.
 */
package com.valtalio.SmartDots;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager
{

	private Activity activity;
	private InterstitialAd interstitialAd;
	private AdView adView;

	public AdManager(Activity activity) {
		this.activity = activity;
	}
	
	public void loadBanner() {
		BaseActivity.logDebug("");
		try {
			adView = (AdView) activity.findViewById(R.id.adview);
			adView.loadAd(new AdRequest.Builder().build());
		} catch (Exception e) {
			BaseActivity.logDebug("Exception: "+e);
		}
	}

	public boolean isBannerMissing() {
		return adView == null;
	}

	public void hideBanner() {
		adView.setVisibility(View.GONE);
	}

	public void showBanner() {
		adView.setVisibility(View.VISIBLE);
	}

	public void loadInterstitial() {
		 interstitialAd = new InterstitialAd(this.activity);
		 interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

		interstitialAd.loadAd(new AdRequest.Builder().build());
	}
	
	public void showInterstitial() {
		 if (interstitialAd.isLoaded()) {
		    interstitialAd.show();
		  }
	}

}
