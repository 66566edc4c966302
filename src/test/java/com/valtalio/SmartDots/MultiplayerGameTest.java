/*
 * Runs ActivityGame in multiplayer mode against a GameServer started for each test. setUp creates
 * bob and alice, logs alice in, and posts an invite and bob's acceptance. It then builds the game
 * with the extras the lobby passes: alice as inviter, 5 stars, rules 0. bob's moves, the newest
 * alice move he holds and his chat go in through the gameplay post, and its reply carries what
 * alice sent. Tests let the app's polling run by moving the clock with idleFor, then check board
 * levels, timers, scores, chat, the toast and stored stats. tearDown stops the server after every
 * test.
 */
package com.valtalio.SmartDots;

import static com.valtalio.SmartDots.Online.idle;
import static com.valtalio.SmartDots.Online.idleFor;
import static com.valtalio.SmartDots.Phone.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalio.SmartDots.BaseActivity.UpdateMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** J23: alice plays online on the app as the inviter, bob through plain posts to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerGameTest {

	private GameServer server;
	private ActivityGame game;

	/** bob's side of the game as the invitee: his move, the newest move of alice he holds, his chat. */
	private static String bob(String move, String known, String chat) throws Exception {
		// The inviter is always alice and the invitee bob. Calls with an empty move and chat are
		// used to read the reply, which holds alice's side, such as LAST_OPPONENT_MOVE.
		return post("gameplay", "from", "alice", "to", "bob", "move", move, "last_opponent_move", known, "chat", chat);
	}

	private static String line(int x, int y, String type) {
		// x and y are sent as strings, for example line(1, 0, "he") gives
		// {"x":"1","y":"0","type":"he"}; the replies are searched for this exact form.
		return "{\"x\":\"" + x + "\",\"y\":\"" + y + "\",\"type\":\"" + type + "\"}";
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private int level(String tag) {
		return ((ImageView) game.findViewById(R.id.gameBoardTable).findViewWithTag(tag)).getDrawable().getLevel();
	}

	/** alice invited bob for 5 stars on 3x3 and he accepted; the lobby opens the game as it does. */
	@Before
	public void setUp() throws Exception {
		server = Online.start();
		Online.player("bob", 50);
		Online.player("alice", 25);
		Online.login("alice");
		// The stake of 5 and rules 0 match the extras given below.
		post("invite_to_play", "from_username", "alice", "to_username", "bob", "game_stars", "5", "game_rules", "0");
		post("accept_deny_invite", "to_username", "bob", "from_username", "alice");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGame.class);
		// The extra is the first entry of get_player_info's JSON array, as a string.
		intent.putExtra("MULTIPLAYER_INVITE_USER_JSON", new JSONArray(post("get_player_info", "username", "alice", "to_username", "bob")).get(0).toString());
		intent.putExtra("MULTIPLAYER_TO_PLAYER_USERNAME", "bob");
		intent.putExtra("MULTIPLAYER_GAME_MODE", "multiplayer");
		intent.putExtra("MULTIPLAYER_GAME_RULES", 0);
		intent.putExtra("MULTIPLAYER_GAME_STARS", 5);
		intent.putExtra("MULTIPLAYER_MULTIPLAYER", true);
		intent.putExtra("MULTIPLAYER_INVITER", true);
		// Not made visible: with a window each frame moves the clock, and a game that polls and
		// counts down would never let the looper go idle.
		game = Robolectric.buildActivity(ActivityGame.class, intent).create().start().postCreate(null).resume().get();
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void movesAndChatTravelBothWaysAndTheOpponentLeavingIsAWin() throws Exception {
		assertEquals("bob", text(R.id.rightUsername));
		// 45 is checked before any move and again after bob's moves, so the countdown must be back
		// at full on each of alice's turns.
		assertEquals("45", text(R.id.leftTimer));
		game.findViewById(R.id.gameBoardTable).findViewWithTag("he00").performClick();
		idleFor(2000);
		// After 2 s of polling, bob's reply holds alice's he00 as an escaped JSON string inside
		// LAST_OPPONENT_MOVE.
		assertTrue(bob("", "", "").contains("\"LAST_OPPONENT_MOVE\":\"{\\\"x\\\":\\\"0\\\",\\\"y\\\":\\\"0\\\",\\\"type\\\":\\\"he\\\"}\""));

		// bob plays he10, confirms he has seen alice's he00, and sends one chat message with
		// timestamp 1000.
		bob(line(1, 0, "he"), line(0, 0, "he"), "[{\"TIMESTAMP\":\"1000\",\"MESSAGE\":\"hi alice\"}]");
		idleFor(2000);
		// Level 2 marks the newest line.
		assertEquals(2, level("he10"));
		assertEquals("45", text(R.id.leftTimer));
		assertEquals("Chat: 1", text(R.id.buttonChatNotification));

		game.findViewById(R.id.gameBoardTable).findViewWithTag("ve00").performClick();
		idleFor(2000);
		// ve01 completes sq00 with he00, he10 and ve00 for bob, so he keeps the turn and plays
		// he30. Both moves are posted before alice polls again.
		bob(line(0, 1, "ve"), line(0, 0, "ve"), "");
		bob(line(3, 0, "he"), line(0, 0, "ve"), "");
		// Two poll intervals are given so both of bob's moves reach the board.
		idleFor(2000);
		idleFor(2000);
		assertEquals("1", text(R.id.rightScoreCount));
		assertNotEquals(0, level("sq00"));
		assertEquals(2, level("he30"));
		assertEquals("45", text(R.id.leftTimer));

		game.findViewById(R.id.buttonChatNotification).performClick();
		ListView chat = game.findViewById(R.id.inGameChatList);
		assertEquals(1, chat.getCount());
		assertEquals("hi alice", ((UpdateMessage) chat.getAdapter().getItem(0)).text);
		((EditText) game.findViewById(R.id.messageField)).setText("Привет, bob");
		game.findViewById(R.id.ButtonSend).performClick();
		idleFor(2000);
		assertTrue(bob("", line(3, 0, "he"), "").contains("\"MESSAGE\":\"Привет, bob\""));

		// bob leaving ends the game: alice gets the toast and wins 10, twice the 5-star stake.
		post("multiplayer_exit", "username", "bob");
		idleFor(2000);
		assertEquals(game.getString(R.string.opponentHasLeft), ShadowToast.getTextOfLatestToast());
		assertEquals("You won 10 stars!", text(R.id.game_over_text));
		// 35 matches the 25 given for alice in setUp plus the 10 won.
		assertEquals(35, game.settings.getInt("com.valtalio.SmartDots.stars", 0));
		assertEquals(1, game.settings.getInt("com.valtalio.SmartDots.won", 0));
	}

	@Test
	public void timeUpIsALossAndTheServerIsTold() throws Exception {
		// 46 s is one second past the 45-second turn timer, with no move made.
		idleFor(46000);
		assertEquals("Time is up! You lost 5 stars.", text(R.id.game_over_text));
		assertEquals(1, game.settings.getInt("com.valtalio.SmartDots.lost", 0));
		// not_found shows the server no longer holds the game once the loss is reported.
		assertEquals("not_found", bob("", "", ""));
	}

	@Test
	public void backAsksAndLeavingCountsALossAndTellsTheServer() throws Exception {
		// Back is sent to onKeyDown, which must ask first through a dialog.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.alertTitle), shadowOf(dialog).getMessage().toString());
		// The positive button leaves the game.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(game.isFinishing());
		assertEquals(1, game.settings.getInt("com.valtalio.SmartDots.lost", 0));
		assertEquals("not_found", bob("", "", ""));
	}

	/** Each poll hands over one own move, the first the server lacks: two moves after a box arrive one by one. */
	@Test
	public void ownMovesAfterABoxReachTheOpponentOneByOne() throws Exception {
		game.findViewById(R.id.gameBoardTable).findViewWithTag("he00").performClick();
		idleFor(2000);
		bob(line(1, 0, "he"), line(0, 0, "he"), "");
		idleFor(2000);
		game.findViewById(R.id.gameBoardTable).findViewWithTag("ve00").performClick();
		idleFor(2000);
		bob(line(3, 0, "he"), line(0, 0, "ve"), "");
		idleFor(2000);
		// ve01 closes sq00 with he00, he10 and ve00 for alice, so she keeps the turn and plays
		// he20 at once. Both moves wait for the polls to hand them over.
		game.findViewById(R.id.gameBoardTable).findViewWithTag("ve01").performClick();
		game.findViewById(R.id.gameBoardTable).findViewWithTag("he20").performClick();
		assertEquals("1", text(R.id.leftScoreCount));
		idleFor(2000);
		// With ve00 as the newest move bob holds, the reply gives ve01, the first move the server
		// lacks, and not he20. The expected text escapes quotes as the reply's JSON does.
		assertTrue(bob("", line(0, 0, "ve"), "").contains("\"LAST_OPPONENT_MOVE\":\"" + line(0, 1, "ve").replace("\"", "\\\"") + "\""));
		idleFor(2000);
		// Only after bob confirms ve01 does the next poll carry he20.
		assertTrue(bob("", line(0, 1, "ve"), "").contains("\"LAST_OPPONENT_MOVE\":\"" + line(2, 0, "he").replace("\"", "\\\"") + "\""));
	}
}
