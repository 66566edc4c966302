/*
 * Checks that the settings screen keeps the sound and vibration boxes and that the app obeys them.
 * Also checks that the payments button sends a logged-out player through the profile and the login
 * first. setBoxes opens the screen, checks what it shows, changes the boxes and leaves by Back, so
 * each call also proves what the previous one kept.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valtalio.SmartDots.payments.ActivityPayments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import gameserver.GameServer;

/** J8: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// Static and shared by all tests in the run, so it is reset before each one.
		BaseActivity.multiplayerFlag = false;
		server = Phone.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		BaseActivity.paymentsPending = false;
	}

	/** The boxes show the kept values and keep changes; the click and the game's sound and vibration obey them. */
	@Test
	public void soundAndVibrationAreKeptAndObeyed() throws Exception {
		// Starts from the defaults, sound and vibration on. Back pressed after turning sound off
		// plays no click; Back pressed after turning it on does.
		setBoxes(true, true, false, true);
		assertFalse(Phone.sounds().wasResourcePlayed(R.raw.click));
		setBoxes(false, true, true, false);
		assertTrue(Phone.sounds().wasResourcePlayed(R.raw.click));
		setBoxes(true, false, false, true);

		// a pass-and-play game in which the first player closes the top left box
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("com.valtalio.SmartDots.game_mode", "passplay").apply();
		// Sound is off and vibration on, as the last setBoxes call left them.
		Activity game = Phone.open(ActivityGame.class).get();
		Phone.sounds().clearPlayed();
		for (String line : new String[] {"he00", "he30", "he10", "ve00", "ve01"}) {
			game.findViewById(R.id.gameBoardTable).findViewWithTag(line).performClick();
		}
		assertFalse(Phone.sounds().wasResourcePlayed(R.raw.line));
		// Vibration stays on, so closing the box vibrates; 40 is the length the vibrator shadow
		// last recorded.
		assertEquals(40, shadowOf(BaseActivity.vibrator).getMilliseconds());
	}

	/** Logged out, the payments button opens the profile; after the login there the offers open. */
	@Test
	public void paymentsButtonLogsInFirst() throws Exception {
		Phone.register("ann", 0);
		ActivitySettings settings = Phone.open(ActivitySettings.class).get();
		settings.findViewById(R.id.ButtonPayments).performClick();
		Activity profile = Phone.next(settings);
		assertEquals(ActivityUser.class, profile.getClass());

		profile.findViewById(R.id.ButtonExistingPlayer).performClick();
		// Read before next() consumes the start, because receiveResult needs this intent to match
		// the request.
		Intent loginIntent = shadowOf(profile).peekNextStartedActivityForResult().intent;
		Activity login = Phone.next(profile);
		((EditText) login.findViewById(R.id.username)).setText("ann");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.ButtonLoginOK).performClick();
		// The login request runs on a background thread, so the looper is pumped until the screen
		// finishes.
		Phone.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Robolectric does not pass results back on its own, so the profile is handed the OK by
		// hand.
		shadowOf(profile).receiveResult(loginIntent, Activity.RESULT_OK, null);
		assertTrue(profile.isFinishing());
		assertEquals(ActivityPayments.class, Phone.next(profile).getClass());

		// logged in now, the button opens the offers at once
		settings = Phone.open(ActivitySettings.class).get();
		settings.findViewById(R.id.ButtonPayments).performClick();
		assertEquals(ActivityPayments.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the settings, checks the boxes show the kept values, sets new ones and goes back. */
	private void setBoxes(boolean soundShown, boolean vibrationShown, boolean sound, boolean vibration) throws Exception {
		ActivityController<ActivitySettings> controller = Phone.open(ActivitySettings.class);
		CheckBox soundBox = controller.get().findViewById(R.id.settingsSound);
		CheckBox vibrationBox = controller.get().findViewById(R.id.settingsVibration);
		assertEquals(soundShown, soundBox.isChecked());
		assertEquals(vibrationShown, vibrationBox.isChecked());
		// Clicks only where the box differs, so it ends in the wanted state whatever it showed.
		if (soundBox.isChecked() != sound) soundBox.performClick();
		if (vibrationBox.isChecked() != vibration) vibrationBox.performClick();
		// Cleared so that only the Back click's sound is checked afterwards.
		Phone.sounds().clearPlayed();
		controller.get().findViewById(R.id.ButtonBack).performClick();
		assertTrue(controller.get().isFinishing());
		// Ends this screen's lifecycle before the next one opens.
		controller.pause().stop().destroy();
	}
}
