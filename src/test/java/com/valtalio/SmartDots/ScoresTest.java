/*
 * Checks the scores screen in two modes. Logged out, it lists fixed rank rows with the player's
 * own row placed by stars. Logged in, it pages the server's table 30 rows at a time, with a
 * loading footer until the server returns no more. Scrolling is simulated with setSelection, and
 * waitFor polls the screen's fields because the requests run on background threads.
 */
package com.valtalio.SmartDots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

/** J12: the scores, offline and from the server. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = Phone.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Logged out: the rank thresholds with the player's row placed by its stars; the submit button opens the profile. */
	@Test
	public void offlineShowsTheRanksAndThePlayersPlace() throws Exception {
		// An empty username counts as logged out here; 60 stars place the player's row fourth.
		Phone.logIn("", 60);
		ActivityScores scores = Phone.open(ActivityScores.class).get();
		assertEquals(List.of("Champion", "Master", "Expert", "You", "Player", "Apprentice", "Beginner"), names(scores));
		assertEquals("4", ((TextView) scores.findViewById(R.id.userScorePosition)).getText().toString());

		scores.findViewById(R.id.ButtonSubmitScores).performClick();
		assertEquals(ActivityUser.class, Phone.next(scores).getClass());
	}

	/** Logged in: the server's table, more rows at the end of the list until the server has none, a tap shows a profile. */
	@Test
	public void onlineTablePagesAndProfiles() throws Exception {
		// Stars 100 to 132 plus me with 0 make 34 accounts, so me ranks last.
		for (int i = 0; i < 33; i++) {
			Phone.register("p" + (100 + i), 100 + i);
		}
		Phone.register("me", 0);
		Phone.logIn("me", 10);
		ActivityScores scores = Phone.open(ActivityScores.class).get();
		Phone.waitFor(() -> scores.scores.size() == 30);
		assertEquals("34 of 34", ((TextView) scores.findViewById(R.id.userScorePosition)).getText().toString());
		assertEquals("p132", scores.scores.get(0).username);

		ListView list = scores.findViewById(R.id.ScoresList);
		for (int page = 0; page < 3; page++) {
			// Selecting the last row asks for the next page. One round brings the remaining 4 rows
			// and removes the footer, and later rounds add nothing, so the list stays at 34.
			list.setSelection(list.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			Phone.waitFor(() -> ((AsyncTask<?, ?, ?>) scores.scoresTask).getStatus() == AsyncTask.Status.FINISHED);
		}
		List<String> names = names(scores);
		assertEquals(34, names.size());
		// Rows stay in star order: p100 with 100 is the lowest registered account, and me with 0
		// closes the list.
		assertEquals("p100", names.get(32));
		assertEquals("me", names.get(33));
		assertEquals(0, list.getFooterViewsCount());

		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 is the second highest, p131.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Phone.waitFor(() -> shadowOf(scores).peekNextStartedActivity() != null);
		Activity profile = Phone.next(scores);
		assertEquals(ActivityScoresPlayerInfo.class, profile.getClass());
		assertEquals("p131", ((TextView) profile.findViewById(R.id.playerUsername)).getText().toString());
		// The stars text has a prefix, so only its end is compared.
		assertTrue(((TextView) profile.findViewById(R.id.playerStars)).getText().toString().endsWith("131"));
	}

	/** A page before the end of the table keeps the footer: it goes only when the server has no more rows. */
	@Test
	public void footerStaysUntilTheLastPage() throws Exception {
		for (int i = 0; i < 64; i++) {
			Phone.register("p" + (100 + i), 100 + i);
		}
		Phone.register("me", 0);
		Phone.logIn("me", 10);
		ActivityScores scores = Phone.open(ActivityScores.class).get();
		Phone.waitFor(() -> scores.scores.size() == 30);
		ListView list = scores.findViewById(R.id.ScoresList);
		// getCount includes the footer, so count - 2 is the last score row; selecting it loads 30
		// more, and with 5 rows left the footer stays.
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idle();
		Phone.waitFor(() -> ((AsyncTask<?, ?, ?>) scores.scoresTask).getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(60, scores.scores.size());
		assertEquals(1, list.getFooterViewsCount());
		// The footer row itself is now the last one; selecting it loads the final 5, ending with
		// me.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		Phone.waitFor(() -> scores.scores.size() == 65);
		assertEquals("me", scores.scores.get(64).username);
	}

	private static List<String> names(ActivityScores scores) {
		List<String> names = new ArrayList<>();
		for (BaseActivity.PlayerInfo player : scores.scores) {
			names.add(player.username);
		}
		return names;
	}
}
