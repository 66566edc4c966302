/*
 * Drives the payments screen against a local GameServer with ann logged in with 10 stars, flipping
 * the static Billing paid flag so purchases fail or succeed. Each result is checked three ways:
 * the toast, the stars view, and the encrypted preferences read back with ann's key. A second test
 * reaches the offers from the stars dialog that the lobby chat shows.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valtalio.SmartDots.libraries.EncryptedPrefs;
import com.valtalio.SmartDots.multiplayer.ActivityMultiplayer;
import com.valtalio.SmartDots.payments.ActivityPayments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import billing.Billing;
import gameserver.GameServer;

/** J24: the offers and the purchases through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// setUp registers ann on the server and writes the same user and stars into the phone's
		// encrypted preferences, so screens see a logged-in player.
		server = Phone.startServer();
		Phone.register("ann", 10);
		Phone.logIn("ann", 10);
	}

	@After
	public void tearDown() {
		// The paid flag is static and would otherwise carry into the next test.
		Billing.setPaidForTesting(false);
		server.stop();
	}

	/** From the buy button: unpaid grants nothing; paid adds the stars (the stars view follows) or removes the ads. */
	@Test
	public void purchasesGrantOnlyWhenPaid() throws Exception {
		Activity menu = Phone.open(ActivityMenu.class).get();
		menu.findViewById(R.id.ButtonPayments).performClick();
		Activity payments = Phone.next(menu);
		assertEquals(ActivityPayments.class, payments.getClass());
		TextView starsView = payments.findViewById(R.id.playerStars);
		assertEquals("10", starsView.getText().toString());

		payments.findViewById(R.id.ButtonBuyStars50).performClick();
		// Unpaid purchases answer at once, so the toast is read without idling.
		assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
		payments.findViewById(R.id.ButtonRemoveAds).performClick();
		assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
		assertEquals(10, stats().getInt("com.valtalio.SmartDots.stars", 0));
		assertFalse(stats().getBoolean("com.valtalio.SmartDots.ads_removed", false));

		Billing.setPaidForTesting(true);
		payments.findViewById(R.id.ButtonBuyStars50).performClick();
		// A paid star purchase leaves work on the main looper; once it has run, 10 + 50 = 60 stars
		// are stored, and the view taken before the purchase shows them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50 stars added", ShadowToast.getTextOfLatestToast());
		assertEquals(60, stats().getInt("com.valtalio.SmartDots.stars", 0));
		assertEquals("60", starsView.getText().toString());
		payments.findViewById(R.id.ButtonRemoveAds).performClick();
		assertEquals("Ads removed", ShadowToast.getTextOfLatestToast());
		assertTrue(stats().getBoolean("com.valtalio.SmartDots.ads_removed", false));
	}

	/** With no stars, sending a lobby chat message offers the stars: the dialog's button opens the offers. */
	@Test
	public void buyStarsDialogOpensTheOffers() throws Exception {
		// Only the local stars drop to 0; the server still holds the 10 from setUp.
		Phone.logIn("ann", 0);
		ActivityMultiplayer lobby = Phone.open(ActivityMultiplayer.class).get();
		// Pumps the looper until the lobby has enabled the chat tab, for up to about ten seconds.
		Phone.waitFor(() -> lobby.findViewById(R.id.tabChat).isEnabled());
		lobby.findViewById(R.id.tabChat).performClick();
		((EditText) lobby.findViewById(R.id.messageField)).setText("hello");
		lobby.findViewById(R.id.ButtonSend).performClick();
		// The send click shows the dialog at once, without idling.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lobby.getString(R.string.paymentDialogMessage), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityPayments.class, Phone.next(lobby).getClass());
	}

	private static EncryptedPrefs stats() {
		// Same store and key as Phone.logIn, so the values written there and by the purchases can
		// be read back.
		EncryptedPrefs settings = new EncryptedPrefs(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), "com.valtalio.SmartDots.username");
		settings.setSecretKey("ann");
		return settings;
	}
}
