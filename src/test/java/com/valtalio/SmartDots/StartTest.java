/*
 * Starts the launcher the way a phone does and steps the main looper clock. Checks that the splash
 * hands over to the menu only after splash_duration, and that the menu opens the help popup on the
 * first start but not on a later one.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher shows the splash, then the menu; the help popup opens on the very first start only. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenMenuAndHelpPopupOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class, launch).setup().get();
		// The intent is resolved from the manifest, so this checks that the launcher really is the
		// splash.
		assertEquals(ActivitySplashScreen.class.getName(), launch.getComponent().getClassName());

		// After 100 ms nothing has started yet; the next step moves the clock on by a further
		// splash_duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(splash.getString(R.string.splash_duration))));
		Intent menuIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityMenu.class.getName(), menuIntent.getComponent().getClassName());

		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class, menuIntent).setup().get();
		assertEquals(ActivityHelpPopup.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// Built in the same app state as the first menu, it opens no popup.
		ActivityMenu again = Robolectric.buildActivity(ActivityMenu.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
