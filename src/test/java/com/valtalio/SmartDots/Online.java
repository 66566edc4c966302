/*
 * Sets up the online tests around a local GameServer on the app's port. start() makes AsyncTask
 * work run synchronously and discards the LocalBroadcastManager before serving. player() creates a
 * second account by HTTP posts, and login() signs a user in through the app's login screen. Each
 * request finishes inside execute(), so callers use idle() or idleFor() to deliver what the tasks
 * post back to the main looper.
 */
package com.valtalio.SmartDots;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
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
		// The field is static, hence the null target; the next getInstance call builds a fresh
		// manager.
		broadcasts.set(null, null);
		return Phone.startServer();
	}

	/** The server out of reach: it stops, and the port takes each connection and drops it until closed. */
	public static ServerSocket dropping(GameServer server) throws Exception {
		server.stop();
		// Binds once the stopped server has freed the port, sleeping 200 ms after each
		// BindException and rethrowing once i passes 1500, after about five minutes.
		for (int i = 0; ; i++) {
			try {
				ServerSocket socket = new ServerSocket(18080, 50, InetAddress.getLoopbackAddress());
				Thread t = new Thread(() -> {
					try {
						// Ends when the caller closes the socket and accept throws.
						while (true)
							socket.accept().close();
					} catch (Exception e) {
					}
				});
				t.setDaemon(true);
				t.start();
				return socket;
			} catch (BindException e) {
				if (i > 1500)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** An account with stars, online in the lobby. */
	public static void player(String name, int stars) throws Exception {
		Phone.post("user_register", "username", name, "password", Base64.encodeToString("pw".getBytes(), Base64.DEFAULT), "email", name + "@example.com");
		Phone.post("submit_score", "username", name, "stars", String.valueOf(stars));
		Phone.post("get_online_players", "username", name);
	}

	/** Logs the player in through the app's login screen. */
	public static void login(String name) {
		ActivityUserLogin login = Robolectric.buildActivity(ActivityUserLogin.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.ButtonLoginOK).performClick();
		// The request already ran inside execute(); idle() runs the posted onPostExecute, which
		// finishes the screen on success.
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
