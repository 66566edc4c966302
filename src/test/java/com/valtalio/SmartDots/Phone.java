/*
 * Helpers the tests share. startServer waits for the port, and open and next build screens from
 * intents the way the system would. waitFor pumps the main looper while background tasks reach the
 * server, and post sends form requests as another client would. register and logIn set up one
 * account on the server and on the phone, and sounds reaches the app's SoundPool through
 * reflection so tests can ask what was played.
 */
package com.valtalio.SmartDots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valtalio.SmartDots.libraries.EncryptedPrefs;
import com.valtalio.SmartDots.libraries.SoundPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import gameserver.GameServer;

/** What the tests share: the server stand-in, screens opened as the phone opens them, a logged-in player. */
public class Phone {

	/** Another test run on this machine may hold the port for a while: wait for it. */
	public static GameServer startServer() throws Exception {
		for (int i = 0; ; i++) {
			try {
				// A busy port shows as a RuntimeException; 600 retries 100 ms apart give about a
				// minute before the last failure is rethrown.
				return GameServer.start(18080);
			} catch (RuntimeException e) {
				if (i == 600) throw e;
				Thread.sleep(100);
			}
		}
	}

	static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		// An explicit intent gives the screen a component name, as a real start would; setup runs
		// the lifecycle through resume.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
	}

	/** Opens the screen that the given one started last. */
	static Activity next(Activity from) throws Exception {
		// Removes the intent from the queue, so each call gets the next one; if nothing was
		// started the intent is null and the following line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Lets the main looper run until the condition holds (the app's AsyncTasks talk to the server on their own threads). */
	static void waitFor(BooleanSupplier condition) throws Exception {
		// At most 500 rounds of 20 ms, about ten seconds; on timeout it returns without failing
		// and leaves the caller's assertion to report it. The last idle runs whatever the final
		// round posted.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A plain form post to the server stand-in, as another phone would send it. */
	public static String post(String endpoint, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Names are sent as given and values are URL-encoded, so ("username", "a b", "stars",
			// "5") gives username=a+b&stars=5; an odd count runs past the end of the array.
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		return postForm(endpoint, form.toString());
	}

	/** The same with the form already encoded. */
	static String postForm(String endpoint, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080/" + endpoint).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** An account on the server with its password "secret" (base64 with a line end, as the app sends it) and stars. */
	static void register(String name, int stars) throws Exception {
		// java.util.Base64 adds no line end, so one is appended by hand.
		post("user_register", "username", name, "password", Base64.getEncoder().encodeToString("secret".getBytes()) + "\n", "email", name + "@example.com", "country_iso", "si");
		post("submit_score", "username", name, "stars", String.valueOf(stars), "won", "0", "lost", "0");
	}

	/** Logs the player in on this phone by the calls the login screen makes. */
	static void logIn(String name, int stars) {
		EncryptedPrefs settings = new EncryptedPrefs(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), "com.valtalio.SmartDots.username");
		settings.setString("com.valtalio.SmartDots.username", name);
		// The key is set before the stars are written, since only the username is kept independent
		// of it.
		settings.setSecretKey(name);
		settings.setInt("com.valtalio.SmartDots.stars", stars);
	}

	/** The sounds played so far (the app's one sound pool). */
	static ShadowSoundPool sounds() throws Exception {
		Field player = SoundManager.class.getDeclaredField("soundPlayer");
		Field pool = SoundPlayer.class.getDeclaredField("soundPool");
		player.setAccessible(true);
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(player.get(null)));
	}
}
