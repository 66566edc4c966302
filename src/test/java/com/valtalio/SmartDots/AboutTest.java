/*
 * Drives the about screen opened through Phone.open and checks its version text and the three
 * intents its buttons start. Each click is followed at once by getNextStartedActivity on the
 * activity's shadow, which hands back started intents in the order they were started. So each
 * check reads the intent of the click just before it.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the about screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void versionRateInviteAndPage() throws Exception {
		Activity about = Phone.open(ActivityAbout.class).get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_info)).getText().toString());

		about.findViewById(R.id.ButtonRateComment).performClick();
		// Taken right after the rate click, so this is the market intent and not an earlier one.
		Intent rate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(about.getString(R.string.marketURL), rate.getDataString());

		about.findViewById(R.id.ButtonInviteFriend).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT, so the subject and the text are
		// read from that inner intent, not from the chooser.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(about.getString(R.string.inviteFriendSubject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(about.getString(R.string.marketURL)));

		about.findViewById(R.id.app_url).performClick();
		Intent page = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(about.getString(R.string.facebookPageURL), page.getDataString());
	}
}
