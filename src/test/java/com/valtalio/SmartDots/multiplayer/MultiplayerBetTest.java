/*
 * Tests the lobby's bet screen with alice on the app and bob played by form posts to the same
 * local GameServer. Each test logs alice in through the real login and opens the bet screen from
 * the lobby's button. Where a match starts, the test hands the bet screen's result back to the
 * lobby, which then starts the game. Server state is checked by asking as bob, and idleFor moves
 * the main looper clock on so delayed polls run.
 */
package com.valtalio.SmartDots.multiplayer;

import static com.valtalio.SmartDots.Online.idle;
import static com.valtalio.SmartDots.Online.idleFor;
import static com.valtalio.SmartDots.Phone.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtalio.SmartDots.ActivityGame;
import com.valtalio.SmartDots.Online;
import com.valtalio.SmartDots.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** J20: the stake, the rules, confirm the bet and the quick match; alice on the app, bob through plain posts. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerBetTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// Online.start rather than Phone.startServer, so requests finish inside execute() and
		// earlier broadcast receivers are gone.
		server = Online.start();
		Online.player("bob", 50);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The intent that opened the current bet screen, kept so the lobby can be handed a result for
	 * it; each openBet replaces it.
	 */
	private Intent opened;

	/** alice with the given stars, logged in on the app, in the lobby. */
	private static ActivityMultiplayer aliceInTheLobby(int stars) throws Exception {
		Online.player("alice", stars);
		Online.login("alice");
		ActivityMultiplayer lobby = Robolectric.buildActivity(ActivityMultiplayer.class).setup().get();
		// Runs the lobby's posted work so the results of its first requests are delivered.
		idle();
		return lobby;
	}

	private ActivityMultiplayerChangeBet openBet(ActivityMultiplayer lobby) {
		lobby.findViewById(R.id.buttonBet).performClick();
		opened = shadowOf(lobby).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityMultiplayerChangeBet.class, opened).setup().get();
	}

	@Test
	public void betIsSavedAndQuickMatchStartsTheGameAsInviter() throws Exception {
		ActivityMultiplayer lobby = aliceInTheLobby(30);

		ActivityMultiplayerChangeBet bet = openBet(lobby);
		TextView stake = bet.findViewById(R.id.gameStars);
		assertEquals("Any", stake.getText().toString());
		// Four steps up from Any reach 20 stars, where, with alice at 30 stars, the increase
		// button turns off; one step down gives 10.
		for (int i = 0; i < 4; i++) {
			bet.findViewById(R.id.increaseBet).performClick();
		}
		assertEquals("20 stars", stake.getText().toString());
		assertFalse(bet.findViewById(R.id.increaseBet).isEnabled());
		bet.findViewById(R.id.decreaseBet).performClick();
		assertEquals("10 stars", stake.getText().toString());
		((Spinner) bet.findViewById(R.id.gameRules)).setSelection(1);
		// The spinner reports its selection through the looper, so the looper is idled before
		// confirming.
		idle();
		bet.findViewById(R.id.ButtonConfirmBet).performClick();
		idle();
		assertEquals(bet.getString(R.string.newBetSaved), ShadowToast.getTextOfLatestToast());
		assertTrue(bet.isFinishing());
		String alice = post("get_player_info", "username", "bob", "to_username", "alice");
		// bob's view of alice carries the saved stake and rules, so the confirm reached the
		// server.
		assertTrue(alice, alice.contains("\"GAME_STARS\":\"10\",\"GAME_RULES\":\"1\""));
		// Closes the first bet screen without a match before a second one is opened.
		shadowOf(lobby).receiveResult(opened, Activity.RESULT_CANCELED, null);

		bet = openBet(lobby);
		assertEquals("10 stars", ((TextView) bet.findViewById(R.id.gameStars)).getText().toString());
		bet.findViewById(R.id.ButtonFindOpponent).performClick();
		idle();
		assertTrue(post("get_online_players", "username", "bob").contains("\"INVITES\":[{\"USERNAME\":\"alice\""));
		// Cancelling the progress dialog withdraws the invite; after idling, bob's list shows
		// none.
		bet.progressDialog.cancel();
		idle();
		assertTrue(post("get_online_players", "username", "bob").contains("\"INVITES\":\"null\""));

		bet.findViewById(R.id.ButtonFindOpponent).performClick();
		idle();
		assertEquals("ok", post("accept_deny_invite", "to_username", "bob", "from_username", "alice"));
		// The clock is moved on in two steps so that both the poll that sees bob's accept and the
		// work it schedules get to run.
		idleFor(2000);
		idleFor(1500);
		assertTrue(bet.isFinishing());
		// 20 is alice's 30 less the 10-star stake.
		assertEquals(20, bet.settings.getInt("com.valtalio.SmartDots.stars", 0));

		// The lobby starts the game as inviter, since bob accepted alice's invite.
		shadowOf(lobby).receiveResult(opened, Activity.RESULT_OK, shadowOf(bet).getResultIntent());
		Intent game = shadowOf(lobby).getNextStartedActivity();
		assertEquals(ActivityGame.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("MULTIPLAYER_INVITER", false));
		assertEquals("bob", game.getStringExtra("MULTIPLAYER_TO_PLAYER_USERNAME"));
		assertEquals(10, game.getIntExtra("MULTIPLAYER_GAME_STARS", 0));
		assertEquals(1, game.getIntExtra("MULTIPLAYER_GAME_RULES", 0));
	}

	/** bob searches first and invites alice; her search for the same stake takes his invite: she joins as the invitee, he plays as the inviter. */
	@Test
	public void twoSearchersMeetInOneGame() throws Exception {
		ActivityMultiplayer lobby = aliceInTheLobby(30);
		// bob's search: he has 50 stars and offers 5 stars with rules 0; the same array is posted
		// twice.
		String[] search = {"username", "bob", "stars", "50", "game_stars", "5", "game_rules", "0"};
		post("invite_all", search);
		ActivityMultiplayerChangeBet bet = openBet(lobby);
		bet.findViewById(R.id.increaseBet).performClick();
		// Two steps up from Any, to bob's stake, with the same rules.
		bet.findViewById(R.id.increaseBet).performClick();
		((Spinner) bet.findViewById(R.id.gameRules)).setSelection(0);
		idle();
		bet.findViewById(R.id.ButtonFindOpponent).performClick();
		idle();
		idleFor(1500);
		assertTrue(bet.isFinishing());
		// bob posts the same search again and now gets alice's invite back.
		String found = post("invite_all", search);
		assertTrue(found, found.startsWith("{\"INVITE\":{\"USERNAME\":\"alice\"") && found.contains("\"INVITE_FOUND\":\"0\""));

		shadowOf(lobby).receiveResult(opened, Activity.RESULT_OK, shadowOf(bet).getResultIntent());
		Intent intent = shadowOf(lobby).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("MULTIPLAYER_INVITER", true));
		ActivityGame game = Robolectric.buildActivity(ActivityGame.class, intent).create().start().postCreate(null).resume().get();
		idle();
		assertEquals("bob", ((TextView) game.findViewById(R.id.leftUsername)).getText().toString());
		String move = "{\"x\":\"0\",\"y\":\"0\",\"type\":\"he\"}";
		// bob sends his move as inviter; idleFor lets alice's game fetch it and draw it.
		post("gameplay", "from", "bob", "to", "alice", "inviter", "1", "move", move);
		idleFor(2000);
		assertEquals(2, ((ImageView) game.findViewById(R.id.gameBoardTable).findViewWithTag("he00")).getDrawable().getLevel());
		game.findViewById(R.id.gameBoardTable).findViewWithTag("he10").performClick();
		idleFor(2000);
		// After alice's move, bob asks for her last move; the reply embeds it as an escaped JSON
		// string with x 1.
		assertTrue(post("gameplay", "from", "bob", "to", "alice", "inviter", "1", "last_opponent_move", move).contains("\"LAST_OPPONENT_MOVE\":\"{\\\"x\\\":\\\"1\\\""));
	}

	/** Below betStarsOptions[2] stars a player plays for no stars: the bet is fixed and an invite's stake stops there. */
	@Test
	public void stakeStaysWithinThePlayersStars() throws Exception {
		ActivityMultiplayer lobby = aliceInTheLobby(3);
		assertEquals("My bet: No stars, Any size", ((TextView) lobby.findViewById(R.id.buttonBet)).getText().toString());

		ActivityMultiplayerChangeBet bet = openBet(lobby);
		assertEquals("No stars", ((TextView) bet.findViewById(R.id.gameStars)).getText().toString());
		assertFalse(bet.findViewById(R.id.increaseBet).isEnabled());
		assertFalse(bet.findViewById(R.id.decreaseBet).isEnabled());
		shadowOf(lobby).receiveResult(opened, Activity.RESULT_CANCELED, null);

		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		// getView builds row 1 so there is a view to pass with the click.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		ActivityMultiplayerInvite invite = Robolectric.buildActivity(ActivityMultiplayerInvite.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
		invite.findViewById(R.id.increaseBet).performClick();
		invite.findViewById(R.id.increaseBet).performClick();
		// Both steps up leave the stake at No stars and show the payment dialog instead.
		assertEquals("No stars", ((TextView) invite.findViewById(R.id.gameStars)).getText().toString());
		assertEquals(invite.getString(R.string.paymentDialogMessage1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** find tapped again while the withdrawal of a cancelled search is on its way: the search starts once it is answered. */
	@Test
	public void findDuringTheWithdrawalSearchesAfterIt() throws Exception {
		ActivityMultiplayer lobby = aliceInTheLobby(30);
		ActivityMultiplayerChangeBet bet = openBet(lobby);
		bet.findViewById(R.id.ButtonFindOpponent).performClick();
		idle();
		// Cancelling sends the withdrawal at once; its onPostExecute is queued on the main looper.
		bet.progressDialog.cancel();
		// The withdrawal is sent; its reply waits in the queue.
		for (int i = 0; i < 10 && post("get_online_players", "username", "bob").contains("\"INVITES\":["); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// By now either the server has dropped alice's invite or ten tasks have run, and the tap
		// comes before the rest of the queue.
		bet.findViewById(R.id.ButtonFindOpponent).performClick();
		// The tap's search comes while the withdrawal still runs.
		bet.handler.removeCallbacks(bet.findOpponentRunnable);
		// The search the tap scheduled is taken off the handler and run directly, before the
		// withdrawal's reply is delivered.
		bet.findOpponentRunnable.run();
		// Delivering the withdrawal's reply must not undo the search: bob's list shows alice's
		// invite afterwards.
		idle();
		assertTrue(post("get_online_players", "username", "bob").contains("\"INVITES\":[{\"USERNAME\":\"alice\""));
	}
}
