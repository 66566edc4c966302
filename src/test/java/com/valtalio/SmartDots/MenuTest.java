/*
 * Clicks ActivityMenu's buttons and compares the class names of the intents they start, read from
 * the menu's shadow. Before each test the first-start help popup is marked as already shown, so it
 * does not come into play. With no username stored, Multiplayer leads to ActivityUser with
 * clickable set. After a name is stored and a new menu is built, it leads to the lobby. The click
 * sound is checked against the sound preference, which is changed while the same menu stays open.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.valtalio.SmartDots.multiplayer.ActivityMultiplayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2: the menu's five buttons open their screens; multiplayer needs a login; the click sound follows the setting. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void helpAlreadyShown() {
		// commit() writes synchronously, so the flag is in place before any activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("com.valtalio.SmartDots.help_popup_shown", true).commit();
	}

	private static String open(ActivityMenu menu, int buttonId) {
		menu.findViewById(buttonId).performClick();
		// getNextStartedActivity takes the oldest started intent not yet read, so each call pairs
		// with the click just made; if nothing was started, the call on null throws.
		return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void buttonsOpenTheirScreens() {
		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
		assertEquals(ActivityPrepare.class.getName(), open(menu, R.id.ButtonSingleplayer));
		assertEquals(ActivityScores.class.getName(), open(menu, R.id.ButtonScores));
		assertEquals(ActivitySettings.class.getName(), open(menu, R.id.ButtonSettings));
		assertEquals(ActivityHelp.class.getName(), open(menu, R.id.ButtonHelp));

		menu.findViewById(R.id.ButtonMultiplayer).performClick();
		Intent profile = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityUser.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getBooleanExtra("clickable", false));
	}

	@Test
	public void multiplayerOpensTheLobbyWhenLoggedIn() {
		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
		// The name is stored through the first menu's settings, and a fresh menu is built so the
		// name is there from its setup.
		menu.settings.setString("com.valtalio.SmartDots.username", "ann");
		menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
		assertEquals(ActivityMultiplayer.class.getName(), open(menu, R.id.ButtonMultiplayer));
	}

	@Test
	public void clickSoundFollowsTheSoundSetting() throws Exception {
		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
		menu.findViewById(R.id.ButtonScores).performClick();
		assertTrue(Phone.sounds().wasResourcePlayed(R.raw.click));

		// Cleared so the check below sees only the next click.
		Phone.sounds().clearPlayed();
		// turned off in Settings while the menu stays below
		PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("com.valtalio.SmartDots.sound", false).commit();
		// The same menu is clicked again, so the sound setting must be read at click time and not
		// kept from setup.
		menu.findViewById(R.id.ButtonScores).performClick();
		assertFalse(Phone.sounds().wasResourcePlayed(R.raw.click));
	}
}
