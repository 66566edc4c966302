/*
 * Checks the help page from two entry points. The menu's help button opens ActivityHelp, whose
 * WebView was told to load the bundled help.html, and its About button opens ActivityAbout.
 * ActivityHelpPopup, built on its own, loads the same page and finishes on OK.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9: the help screen and the help popup. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** The menu's help button shows the help page from the assets; About opens the about screen. */
	@Test
	public void helpShowsThePageAndOpensAbout() throws Exception {
		Activity menu = Phone.open(ActivityMenu.class).get();
		menu.findViewById(R.id.ButtonHelp).performClick();
		// Phone.next is used to get the activity the click just started.
		Activity help = Phone.next(menu);
		assertEquals(ActivityHelp.class, help.getClass());
		// getLastLoadedUrl only shows the URL the WebView was given. The next line reads the asset
		// itself, so a missing or empty page also fails.
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.gameInfo)).getLastLoadedUrl());
		assertTrue(new String(help.getAssets().open("help.html").readAllBytes()).contains("box"));

		help.findViewById(R.id.ButtonAbout).performClick();
		assertEquals(ActivityAbout.class, Phone.next(help).getClass());
	}

	/** The popup of the first start (StartTest opens it from the launcher) shows the page and closes with OK. */
	@Test
	public void popupShowsThePageAndOkCloses() throws Exception {
		Activity popup = Robolectric.buildActivity(ActivityHelpPopup.class).setup().get();
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) popup.findViewById(R.id.gameInfo)).getLastLoadedUrl());
		popup.findViewById(R.id.ButtonOK).performClick();
		// isFinishing turns true as soon as finish() is called, before the activity is destroyed.
		assertTrue(popup.isFinishing());
	}
}
