/*
 * Checks the banner and interstitial ads, with and without a paid removal of ads, on a server
 * started for each test and in a pass-and-play game mode written before any game opens.
 * playToTheEnd clicks every line of the board so the game reaches its game-over layout. The
 * interstitial counter is then compared with its value from before the game. tearDown resets
 * Billing's paid flag, since it is set by a static call and would carry into later tests.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.valtalio.SmartDots.payments.ActivityPayments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.Billing;
import gameserver.GameServer;

/** J25: the ads through the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = Phone.startServer();
		// Written with apply() before any game screen is opened, so every game in these tests
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("com.valtalio.SmartDots.game_mode", "passplay").apply();
	}

	@After
	public void tearDown() {
		Billing.setPaidForTesting(false);
		server.stop();
	}

	/** The banner shows in the screens that toggle ads; the interstitial shows once, on the first game over. */
	@Test
	public void bannerAndInterstitial() throws Exception {
		assertEquals(View.VISIBLE, banner(Phone.open(ActivityScores.class).get()).getVisibility());
		// The banner view's text reads "Ad", which the test checks on a freshly opened scores
		// screen.
		assertEquals("Ad", ((TextView) banner(Phone.open(ActivityScores.class).get())).getText().toString());

		Activity game = Phone.open(ActivityGame.class).get();
		assertEquals(View.VISIBLE, banner(game).getVisibility());
		// The counter is kept across tests, so only the difference over this one game is checked.
		int shown = InterstitialAd.getShownCount();
		playToTheEnd(game);
		assertEquals(View.VISIBLE, game.findViewById(R.id.gameOverLayout).getVisibility());
		assertEquals(shown + 1, InterstitialAd.getShownCount());
	}

	/** Once the player has paid for the removal of ads, no banner and no interstitial. */
	@Test
	public void noAdsOnceRemoved() throws Exception {
		Phone.register("ann", 10);
		Phone.logIn("ann", 10);
		// Marked as paid before the remove-ads button is clicked, so the purchase goes through at
		// once.
		Billing.setPaidForTesting(true);
		Phone.open(ActivityPayments.class).get().findViewById(R.id.ButtonRemoveAds).performClick();

		assertEquals(View.GONE, banner(Phone.open(ActivityScores.class).get()).getVisibility());
		Activity game = Phone.open(ActivityGame.class).get();
		assertEquals(View.GONE, banner(game).getVisibility());
		int shown = InterstitialAd.getShownCount();
		playToTheEnd(game);
		assertEquals(View.VISIBLE, game.findViewById(R.id.gameOverLayout).getVisibility());
		// No increase: no interstitial at game over once ads are removed.
		assertEquals(shown, InterstitialAd.getShownCount());
	}

	private static View banner(Activity screen) {
		return screen.findViewById(R.id.adview);
	}

	/** A pass-and-play game: every line of the board tapped in turn. */
	private static void playToTheEnd(Activity game) {
		View board = game.findViewById(R.id.gameBoardTable);
		// Tries every tag from he00 to ve66. Tags the board lacks give null and are skipped, so
		// the loops cover any board whose indices stay below 7.
		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 7; y++) {
				for (String type : new String[] {"he", "ve"}) {
					View line = board.findViewWithTag(type + x + y);
					if (line != null) {
						line.performClick();
					}
				}
			}
		}
	}
}
