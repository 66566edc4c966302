package com.valtalio.SmartDots;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.EditText;

import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gameserver.GameServer;

/**
 * Shared by the online tests: the server stand-in on the app's port, a second player through
 * plain HTTP posts, and the app's own login. AsyncTasks run at once on the calling thread, so
 * each request has been answered when execute() returns; onPostExecute waits for idle().
 */
public class Online {

	/** Starts the stand-in, waiting while another test run holds the port. */
	public static GameServer start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A new phone: no receivers left from an earlier test's screens.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		for (int i = 0; ; i++) {
			try {
				return GameServer.start(18080);
			} catch (UncheckedIOException e) {
				if (i > 1200) {
					throw e;
				}
				Thread.sleep(250);
			}
		}
	}

	/** A form post to the stand-in, as the app sends one; gives the reply. */
	public static String post(String endpoint, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/" + endpoint).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** An account with stars, online in the lobby. */
	public static void player(String name, int stars) throws Exception {
		post("user_register", "username", name, "password", Base64.encodeToString("pw".getBytes(), 0), "email", name + "@example.com");
		post("submit_score", "username", name, "stars", String.valueOf(stars));
		post("get_online_players", "username", name);
	}

	/** Logs the player in through the app's login screen. */
	public static void login(String name) {
		ActivityUserLogin login = Robolectric.buildActivity(ActivityUserLogin.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.ButtonLoginOK).performClick();
		idle();
		if (!login.isFinishing()) {
			throw new AssertionError("login failed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + login.loginTask + " " + " " + login.username);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
