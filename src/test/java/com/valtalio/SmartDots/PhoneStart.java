/*
 * Runs the app from its manifest launcher against a local GameServer and prints what each screen
 * shows. After the splash time it follows every started intent in turn, building each screen and
 * printing the visible texts of its view tree depth first.
 */
package com.valtalio.SmartDots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

/**
 * The start: Robolectric is the phone. Starts the game server stand-in, then MyApp and the
 * manifest's launcher activity as a phone does, lets the splash time pass and prints each screen
 * that shows and the texts on it. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		// Unlike Phone.startServer this makes no retry: a busy port fails the run at once.
		GameServer server = GameServer.start(18080);
		try {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			print(screen);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(screen.getString(R.string.splash_duration))));
			Intent next;
			// Each intent is taken off the queue. Only a screen that is still running becomes the
			// one whose next start is followed, and the loop ends when that screen has started
			// nothing more.
			while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
				Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				print(shown);
				if (!shown.isFinishing()) {
					screen = shown;
				}
			}
		} finally {
			server.stop();
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels print.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
