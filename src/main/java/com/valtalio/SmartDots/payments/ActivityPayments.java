/*
 * Offers star packs and ad removal through Billing.purchase. A completed star purchase adds the
 * stars locally, uploads the new count with submitScore, and broadcasts DO_SHOW_STARS_COUNT so
 * every registered screen redraws its stars. The commandReceiver is registered only between
 * onStart and onStop.
 */
package com.valtalio.SmartDots.payments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.valtalio.SmartDots.BaseActivity;
import com.valtalio.SmartDots.R;

import billing.Billing;

/**
 * The offers: star packs and the removal of ads, each bought through the billing. Opened only for
 * a logged-in player, so the stars go to that player.
 */
public class ActivityPayments extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflates into insideLayout, which exists only after super.onCreate has run.
		getLayoutInflater().inflate(R.layout.payments, insideLayout);

		findViewById(R.id.ButtonBuyStars50).setOnClickListener(this);
		findViewById(R.id.ButtonBuyStars100).setOnClickListener(this);
		findViewById(R.id.ButtonBuyStars250).setOnClickListener(this);
		findViewById(R.id.ButtonRemoveAds).setOnClickListener(this);
		findViewById(R.id.ButtonBack).setOnClickListener(this);

		// this screen is where the buy button leads
		setupBuyButton(false);
		setupStarsView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered while the screen is visible, so it also hears its own broadcast from
		// buyStars.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("BROADCAST_SMARTDOTS"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.ButtonRemoveAds:
			// The flag is stored only on a completed purchase; toggleAds reads it on its next
			// call.
			if (Billing.purchase("remove_ads")) {
				settings.setBoolean("com.valtalio.SmartDots.ads_removed", true);
				showToast(getApplicationContext(), getString(R.string.paymentsAdsRemoved), false);
			}
			else {
				showToast(getApplicationContext(), getString(R.string.paymentsNotCompleted), false);
			}
			break;

		case R.id.ButtonBack:
			if (soundEnabled) {
				playSound(1);
			}
			finish();
			break;

		default:
			// a star pack: its tag is its number of stars
			buyStars(Integer.parseInt((String) view.getTag()));
			break;
		}
	}

	private void buyStars(int stars) {
		if (Billing.purchase("stars_" + stars)) {
			// Added locally before the upload, so submitScore sends the new total.
			settings.setInt("com.valtalio.SmartDots.stars", settings.getInt("com.valtalio.SmartDots.stars", 0) + stars);
			// the server keeps the stars too: a later login reads them from there
			submitScore();
			sendBroadcast(getApplicationContext(), "BROADCAST_SMARTDOTS", "DO_SHOW_STARS_COUNT", "");
			// The "%s" in the message becomes the number of stars bought.
			showToast(getApplicationContext(), getString(R.string.paymentsStarsAdded).replace("%s", String.valueOf(stars)), false);
		}
		else {
			showToast(getApplicationContext(), getString(R.string.paymentsNotCompleted), false);
		}
	}
}
