/*
 * Tests EncryptedPrefs over the app's default SharedPreferences. Values written with one secret
 * key read back through a new store with the same key, and the username reads back under any key.
 * The raw entries differ from the plain text, and a missing value, or one written under another
 * key, gives the default.
 */
package com.valtalio.SmartDots.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-user encrypted store over the app's preferences, with Crypto beneath. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedPrefsTest {

	private static final String USER = "com.valtalio.SmartDots.username";
	/**
	 * Robolectric gives each test a fresh application, so these preferences start empty.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Each call builds a new store over the same preferences, as after a restart.
	 */
	private EncryptedPrefs open(String key) {
		EncryptedPrefs store = new EncryptedPrefs(prefs, USER);
		store.setSecretKey(key);
		return store;
	}

	// Values come back under the key they were kept with, also in a new store (a restart), and
	// are kept encrypted; the username is kept under the fixed key whatever the user key is.
	@Test
	public void roundTrips() {
		EncryptedPrefs ann = open("ann");
		ann.setString(USER, "ann");
		ann.setInt("com.valtalio.SmartDots.stars", 42);
		ann.setBoolean("com.valtalio.SmartDots.ads_removed", true);
		ann.setString("com.valtalio.SmartDots.facebook_uid", "77");
		EncryptedPrefs restarted = open("ann");
		assertEquals(42, restarted.getInt("com.valtalio.SmartDots.stars", 0));
		assertTrue(restarted.getBoolean("com.valtalio.SmartDots.ads_removed", false));
		assertEquals("77", restarted.getString("com.valtalio.SmartDots.facebook_uid", null));
		assertEquals("ann", open("").getString(USER, ""));
		assertEquals("ann", open("bob").getString(USER, ""));
		// The raw entries are strings, readable by getString, and differ from the values written.
		assertNotEquals("42", prefs.getString("com.valtalio.SmartDots.stars", ""));
		assertNotEquals("ann", prefs.getString(USER, ""));
	}

	// Nothing kept, or kept under another user's key, reads as the default.
	@Test
	public void defaults() {
		EncryptedPrefs empty = open("");
		// With an empty key and empty preferences the caller's default still comes back.
		assertEquals(5, empty.getInt("com.valtalio.SmartDots.stars", 5));
		assertEquals("", empty.getString(USER, ""));
		open("ann").setInt("com.valtalio.SmartDots.stars", 42);
		open("ann").setString("com.valtalio.SmartDots.facebook_uid", "77");
		EncryptedPrefs bob = open("bob");
		// Under bob's key, ann's entries read as the defaults.
		assertEquals(0, bob.getInt("com.valtalio.SmartDots.stars", 0));
		assertNull(bob.getString("com.valtalio.SmartDots.facebook_uid", null));
	}
}
