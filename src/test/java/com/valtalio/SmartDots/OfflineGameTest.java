/*
 * Plays the single-device games end to end: choices on the prepare screen, games against the
 * computer, pass and play, the game-over counts and buttons, Back, recreation from a saved state,
 * the ranks list, and the sound and vibration settings. Games come from GamePlay.open, so frames
 * and the computer's delayed move only run as idle() moves the clock. Tests read the GameBoard in
 * gameLogic, view levels, texts and the turn frame's end point. lastLine() sets up a game one tap
 * from its end with chosen scores, and press() closes it through a game-over button.
 */
package com.valtalio.SmartDots;

import static com.valtalio.SmartDots.GamePlay.*;
import static android.graphics.Matrix.MTRANS_X;
import static android.graphics.Matrix.MTRANS_Y;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

/** The offline games (J3-J7, J11) as a user plays them, from ActivityPrepare on. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {

	/**
	 * The application's default preferences, where the tests read the prepare screen's choices and
	 * set the sound and vibration switches.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static String text(ActivityGame game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	// J3: the size and mode radios and the friend's name are kept, Play opens the game with them.
	@Test
	public void prepareKeepsTheChoicesAndPlays() {
		ActivityPrepare prepare = Robolectric.buildActivity(ActivityPrepare.class).setup().get();
		prepare.findViewById(R.id.size4x4).performClick();
		prepare.findViewById(R.id.rb_passplay).performClick();
		// android_text is hidden once pass and play is chosen.
		assertEquals(View.GONE, prepare.findViewById(R.id.android_text).getVisibility());
		((EditText) prepare.findViewById(R.id.friend_name)).setText("Ann");
		prepare.findViewById(R.id.ButtonPlay).performClick();
		assertTrue(prepare.isFinishing());
		// The 4x4 choice is stored as rules 1.
		assertEquals(1, prefs.getInt("com.valtalio.SmartDots.rules", 0));
		assertEquals("passplay", prefs.getString("com.valtalio.SmartDots.game_mode", ""));

		ActivityGame game = Robolectric.buildActivity(ActivityGame.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
		assertEquals(4, game.gameLogic.columnCount);
		assertEquals(game.getString(R.string.mode_passplay), text(game, R.id.paperGame));
		assertEquals("Ann", text(game, R.id.rightUsername));

		// A fresh prepare screen must restore the radios and the name from the preferences.
		ActivityPrepare again = Robolectric.buildActivity(ActivityPrepare.class).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.size4x4)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.rb_passplay)).isChecked());
		assertEquals("Ann", ((EditText) again.findViewById(R.id.friend_name)).getText().toString());
	}

	// J4: taps on a box's side and on lines, the computer answering after android_move_duration,
	// the turn frame and scores following, up to the game-over panel and its count.
	@Test
	public void playsAgainstTheComputer() {
		ActivityGame game = open().get();
		GameBoard board = game.gameLogic;
		assertEquals(game.getString(R.string.android), text(game, R.id.rightUsername));

		View box = view(game, "sq11");
		int[] at = new int[2];
		box.getLocationOnScreen(at);
		// A touch at the horizontal centre of sq11, 2 px below its top, lands on the box's top
		// side, which the asserts show becomes line he11.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + box.getWidth() / 2, at[1] + 2, 0));
		assertTrue(board.hasLine(1, 1, "he"));
		assertEquals(2, level(game, "he11"));
		// The line takes no box, so the turn passes to player 1, the computer, and the frame's
		// slide ends the width between the two pictures to the right.
		assertEquals(1, board.currentPlayer);
		GameLayout layout = (GameLayout) game.findViewById(R.id.gameLayout);
		assertTrue(layout.rightPictureX > layout.leftPictureX);
		assertEquals(layout.rightPictureX - layout.leftPictureX, frame(game, MTRANS_X), 0.5);

		String other = freeLine(board);
		tap(game, other);
		// A tap during the computer's turn only shows the toast; the count below proves the line
		// was not played.
		assertEquals(game.getString(R.string.itsOpponentsMove), game.toastText.getText().toString());
		// One ms before android_move_duration only the player's line is in clickedLines. The
		// computer's line arrives at exactly that delay.
		idle(Integer.parseInt(game.getString(R.string.android_move_duration)) - 1);
		assertEquals(1, board.clickedLines.size());
		idle(1);
		assertEquals(2, board.clickedLines.size());
		assertEquals(0, board.currentPlayer);
		// he11 drops to level 1 once the computer's line is the newest.
		assertEquals(1, level(game, "he11"));
		assertEquals(0, frame(game, MTRANS_X), 0.5);

		// The loop stops after 200 rounds, so a stuck game fails on the assert below instead of
		// hanging. Each computer step is given 700 ms.
		for (int i = 0; i < 200 && !game.gameOver; i++) {
			if (board.currentPlayer == 0) {
				tap(game, freeLine(board));
			}
			else {
				idle(700);
			}
		}
		assertTrue(game.gameOver);
		assertEquals(View.VISIBLE, game.findViewById(R.id.gameOverLayout).getVisibility());
		int mine = board.playerScores[0];
		// A 3x3 board has 9 boxes, and all are taken by the end.
		assertEquals(9, mine + board.playerScores[1]);
		assertEquals(String.valueOf(mine), text(game, R.id.leftScoreCount));
		boolean won = mine > board.playerScores[1];
		// %s is filled with the 5-star stake.
		assertEquals(game.getString(won ? R.string.singleplayer_won : R.string.singleplayer_lost).replace("%s", "5"), text(game, R.id.game_over_text));
		// From an empty store a win gives 5 stars and a loss leaves 0, so the count does not go
		// below zero here.
		assertEquals(won ? 5 : 0, stat("stars"));
		assertEquals(won ? 1 : 0, stat("won"));
		assertEquals(won ? 0 : 1, stat("lost"));
	}

	/** A game against the computer with every line but he00 played and the scores set; then he00 is tapped. */
	private ActivityController<ActivityGame> lastLine(int size, int mine, int computer) {
		// size is the prepare screen's radio id for the board.
		ActivityController<ActivityGame> controller = open(size);
		ActivityGame game = controller.get();
		for (String line : lines(game.gameLogic)) {
			if (!line.equals("he00")) {
				draw(game.gameLogic, line);
			}
		}
		// Scores are set by hand after drawing, because draw() plays lines for whoever's turn
		// comes and may have handed out boxes. The turn is reset to player 0 so the tap below
		// counts for the player.
		game.gameLogic.playerScores = new int[] {mine, computer};
		game.gameLogic.currentPlayer = 0;
		// Every other line is drawn, so he00 takes the one box it borders, sq00. With 4 and 4 set,
		// that makes 5 to 4 for player 0.
		tap(game, "he00");
		return controller;
	}

	private static int picture(ActivityGame game) {
		return shadowOf(((ImageView) game.findViewById(R.id.game_over_image)).getDrawable()).getCreatedFromResId();
	}

	/** Presses a game-over button; the game closes and the screen it opened (or null) is given. */
	private static String press(ActivityController<ActivityGame> controller, int button) {
		ActivityGame game = controller.get();
		game.findViewById(button).performClick();
		assertTrue(game.isFinishing());
		// The closed game is taken through the rest of its life before the next game is built.
		controller.pause().stop().destroy();
		Intent next = shadowOf(game).getNextStartedActivity();
		// null when the button only finished the game and started nothing.
		return next == null ? null : next.getComponent().getClassName();
	}

	private static int stat(String name) {
		return stats().getInt("com.valtalio.SmartDots." + name, 0);
	}

	// J4's endings: a win adds 5 stars and a won game, a loss takes 5 and adds a lost one, a tie
	// counts nothing, a win crossing a rank shows the promotion; each counted once however often
	// the panel is drawn again; New game, High scores and Exit.
	@Test
	public void gameOverCountsAndButtons() {
		// Starts at 10 so a loss has 5 stars to take.
		stats().setInt("com.valtalio.SmartDots.stars", 10);
		ActivityController<ActivityGame> game = lastLine(R.id.size3x3, 4, 4);
		// The game-over panel may be drawn again here; the counts below must still show a single
		// win.
		idle(100);
		assertEquals(game.get().getString(R.string.singleplayer_won).replace("%s", "5"), text(game.get(), R.id.game_over_text));
		assertEquals(R.drawable.youwin, picture(game.get()));
		assertEquals(15, stat("stars"));
		assertEquals(1, stat("won"));
		assertEquals(ActivityPrepare.class.getName(), press(game, R.id.ButtonNewGame));

		// 3 to 5 plus the tapped box is 4 to 5, a loss: 15 - 5 = 10 stars.
		game = lastLine(R.id.size3x3, 3, 5);
		assertEquals(game.get().getString(R.string.singleplayer_lost).replace("%s", "5"), text(game.get(), R.id.game_over_text));
		assertEquals(R.drawable.youlose, picture(game.get()));
		assertEquals(10, stat("stars"));
		assertEquals(1, stat("lost"));
		assertEquals(ActivityScores.class.getName(), press(game, R.id.ButtonHighScore));

		// A 4x4 board has 16 boxes, and 7 + 1 against 8 is a tie, so nothing is counted.
		game = lastLine(R.id.size4x4, 7, 8);
		assertEquals(game.get().getString(R.string.its_a_tie), text(game.get(), R.id.game_over_text));
		assertEquals(R.drawable.tie, picture(game.get()));
		assertEquals(10, stat("stars"));
		assertEquals(1, stat("won"));
		assertEquals(1, stat("lost"));
		assertNull(press(game, R.id.ButtonExitToMenu));

		// 15 plus a win's 5 gives 20, which crosses into rankNames[1], so the promotion text and
		// rank_1 picture are shown.
		stats().setInt("com.valtalio.SmartDots.stars", 15);
		game = lastLine(R.id.size3x3, 4, 4);
		idle(100);
		assertEquals(game.get().getString(R.string.promotion_text).replace("%r", game.get().rankNames[1]), text(game.get(), R.id.game_over_text));
		assertEquals(R.drawable.rank_1, picture(game.get()));
		assertEquals(20, stat("stars"));
		assertEquals(2, stat("won"));
	}

	// J5: with the second player to move, a layout pass of the game screen (and the one it may
	// bring) is followed by no other: frames go by without GameLayout.onLayout, which sets
	// boardSize, running again.
	@Test
	public void aLayoutPassIsNotRepeatedOnEveryFrame() {
		ActivityGame game = open(R.id.rb_passplay).get();
		// he00 takes no box, so the second player is to move.
		tap(game, "he00");
		GameLayout layout = (GameLayout) game.findViewById(R.id.gameLayout);
		layout.requestLayout();
		idle(100);
		idle(100);
		// boardSize is zeroed after the requested pass and any follow-up pass have run. If
		// onLayout ran on a later frame, it would set boardSize again.
		layout.boardSize = 0;
		idle(100);
		assertEquals(0, layout.boardSize);
	}

	// J5: both players play on the device in turn, no computer; a box keeps the turn; the
	// right-hand player is "Friend" without a name; the winner is named.
	@Test
	public void passAndPlay() {
		ActivityGame game = open(R.id.rb_passplay).get();
		GameBoard board = game.gameLogic;
		assertEquals(game.getString(R.string.friend), text(game, R.id.rightUsername));
		// The 1000 ms idle shows that no computer move follows.
		tap(game, "he00");
		idle(1000);
		assertEquals(1, board.currentPlayer);
		assertEquals(1, board.clickedLines.size());
		// Each box needs two "he" sides and two "ve" sides. Playing every "he" line before any
		// "ve" line closes no box, so the turns simply alternate.
		for (String line : lines(board)) {
			if (line.startsWith("he")) {
				tap(game, line);
			}
		}
		// ve00 and ve01 complete sq00. The asserts show player 2 plays ve01 and keeps the turn.
		tap(game, "ve00");
		tap(game, "ve01");
		assertEquals(1, board.playerScores[1]);
		assertEquals(1, board.currentPlayer);
		for (String line : lines(board)) {
			if (line.startsWith("ve")) {
				tap(game, line);
			}
		}
		// 3 and 6 add up to the 9 boxes, and player 2 is named as the winner.
		assertEquals("3", text(game, R.id.leftScoreCount));
		assertEquals("6", text(game, R.id.rightScoreCount));
		assertEquals(game.getString(R.string.passplay_won).replace("%p", game.getString(R.string.player2)), text(game, R.id.game_over_text));
		// Pass and play leaves won and lost untouched.
		assertEquals(0, stat("won") + stat("lost"));
	}

	// J6: Back during a game asks; "back to game" keeps playing, "exit to menu" counts a loss.
	@Test
	public void backAsksBeforeLeaving() {
		ActivityGame game = open().get();
		tap(game, "he00");
		// he00 gave the turn to the computer, and Back now opens the confirm dialog.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.alertTitle), shadowOf(dialog).getMessage().toString());
		// The negative button returns to the game. The 700 ms idle lets the computer answer, so 2
		// lines are played.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(700);
		assertFalse(dialog.isShowing());
		assertEquals(2, game.gameLogic.clickedLines.size());
		assertFalse(game.isFinishing());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button exits to the menu and counts a loss.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(game.isFinishing());
		assertEquals(1, stat("lost"));
	}

	// J7: saved and recreated, the board shows its lines (the newest marked), the box in the
	// colour of the player who took it, the scores, and the player to move, who plays on.
	@Test
	public void turningThePhoneKeepsTheGame() {
		ActivityController<ActivityGame> controller = open(R.id.rb_passplay);
		// These four lines give sq00 to player 2, who plays ve01 and keeps the turn.
		for (String line : new String[] {"he00", "he10", "ve00", "ve01"}) {
			tap(controller.get(), line);
		}
		Bundle saved = new Bundle();
		// The state is saved and the activity destroyed, as on a rotation. The new game is set up
		// from the bundle with the same intent.
		controller.pause().stop().saveInstanceState(saved).destroy();
		ActivityGame game = Robolectric.buildActivity(ActivityGame.class, controller.getIntent()).setup(saved).get();
		idle(100);
		// he00 is 1, an older line; ve01 is 2, the newest; he11 is 0, never played. sq00 at level
		// 2 is player 2's colour.
		assertEquals(1, level(game, "he00"));
		assertEquals(2, level(game, "ve01"));
		assertEquals(0, level(game, "he11"));
		assertEquals(2, level(game, "sq00"));
		assertEquals("0", text(game, R.id.leftScoreCount));
		assertEquals("1", text(game, R.id.rightScoreCount));
		assertEquals(1, game.gameLogic.currentPlayer);
		GameLayout layout = (GameLayout) game.findViewById(R.id.gameLayout);
		// The restored frame's slide ends on the right-hand player.
		assertEquals(layout.rightPictureX - layout.leftPictureX, frame(game, MTRANS_X), 0.5);
		// he11 takes no box, so the turn returns to player 0.
		tap(game, "he11");
		assertEquals(0, game.gameLogic.currentPlayer);
		assertEquals(5, game.gameLogic.clickedLines.size());
	}

	// J7: a phone turned to landscape while the computer is to move: the whole board beside the
	// players, one above the other, the turn frame on the computer, which then moves on the new
	// board (the old one is left as it was).
	@Test
	public void turnedToLandscapeTheComputerMovesOn() {
		// The game starts on a tall portrait screen, and "+land" later adds landscape for the
		// recreated game.
		RuntimeEnvironment.setQualifiers("w412dp-h915dp-hdpi");
		ActivityController<ActivityGame> controller = open(R.id.size4x4);
		GameBoard old = controller.get().gameLogic;
		tap(controller.get(), "he00");
		Bundle saved = new Bundle();
		controller.pause().stop().saveInstanceState(saved).destroy();
		RuntimeEnvironment.setQualifiers("+land");
		ActivityGame game = Robolectric.buildActivity(ActivityGame.class, controller.getIntent()).setup(saved).get();
		idle(100);
		GameLayout layout = (GameLayout) game.findViewById(R.id.gameLayout);
		int[] at = new int[2];
		game.findViewById(R.id.adview).getLocationOnScreen(at);
		View lastLine = view(game, "he43");
		int bottom = at[1];
		lastLine.getLocationOnScreen(at);
		// he43, the lowest line of the 4x4 board, must end above the top of the ad view.
		assertTrue(at[1] + lastLine.getHeight() <= bottom);
		// In landscape both pictures share one x, with the computer's below, so the frame's slide
		// moves along y.
		assertEquals(layout.leftPictureX, layout.rightPictureX);
		assertTrue(layout.rightPictureY > layout.leftPictureY);
		assertEquals(layout.rightPictureY - layout.leftPictureY, frame(game, MTRANS_Y), 0.5);
		assertEquals(1, game.gameLogic.currentPlayer);

		// One android_move_duration later the computer plays on the new board.
		idle(Integer.parseInt(game.getString(R.string.android_move_duration)));
		assertEquals(2, game.gameLogic.clickedLines.size());
		assertEquals(0, game.gameLogic.currentPlayer);
		assertEquals(0, frame(game, MTRANS_Y), 0.5);
		assertEquals(1, old.currentPlayer);
	}

	/**
	 * Gathers the text of every TextView under view, depth first, each followed by " | ", so
	 * adjacent name and stars views read as "name | N stars".
	 */
	private static String texts(View view) {
		String shown = "";
		if (view instanceof TextView) {
			shown = ((TextView) view).getText() + " | ";
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown += texts(((ViewGroup) view).getChildAt(i));
			}
		}
		return shown;
	}

	// J11: the stars view shows the stars and the rank's icon, and opens the ranks list, which
	// names every rank with the stars it needs.
	@Test
	public void starsViewOpensTheRanksList() {
		// 60 stars must show rank 2's small icon.
		stats().setInt("com.valtalio.SmartDots.stars", 60);
		ActivityPrepare prepare = Robolectric.buildActivity(ActivityPrepare.class).setup().get();
		TextView stars = (TextView) prepare.findViewById(R.id.playerStars);
		assertEquals(View.VISIBLE, stars.getVisibility());
		assertEquals("60", stars.getText().toString());
		assertEquals(R.drawable.rank_2_sm, shadowOf(stars.getCompoundDrawables()[0]).getCreatedFromResId());
		stars.performClick();
		Activity ranks = Robolectric.buildActivity(ActivityRanksList.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
		String shown = texts(ranks.getWindow().getDecorView());
		for (int i = 0; i < prepare.rankNames.length; i++) {
			// shown doubles as the assert message, so a failure prints every text on the screen.
			assertTrue(shown, shown.contains(prepare.rankNames[i] + " | " + prepare.rankStars[i] + " stars"));
		}
		ranks.findViewById(R.id.ButtonClose).performClick();
		assertTrue(ranks.isFinishing());
	}

	// GameBoard obeys the sound and vibration settings: a box taken sounds and vibrates with
	// both on, and does neither with both off.
	@Test
	public void soundAndVibrationFollowTheSettings() throws Exception {
		for (boolean on : new boolean[] {true, false}) {
			// apply() updates the in-memory preferences at once, so the game built next reads the
			// new values.
			prefs.edit().putBoolean("com.valtalio.SmartDots.sound", on).putBoolean("com.valtalio.SmartDots.vibration", on).apply();
			ActivityController<ActivityGame> controller = open(R.id.rb_passplay);
			// The static soundPlayer (read with get(null)) holds the SoundPool in its soundPool
			// field; setAccessible lets reflection reach both.
			Field player = SoundManager.class.getDeclaredField("soundPlayer");
			player.setAccessible(true);
			Field pool = player.getType().getDeclaredField("soundPool");
			pool.setAccessible(true);
			ShadowSoundPool sounds = shadowOf((android.media.SoundPool) pool.get(player.get(null)));
			// Both are cleared so only this round's sound and vibration are seen.
			sounds.clearPlayed();
			ShadowVibrator.reset();
			// These four lines close sq00 for player 2.
			for (String line : new String[] {"he00", "he10", "ve00", "ve01"}) {
				tap(controller.get(), line);
			}
			assertEquals(1, controller.get().gameLogic.playerScores[1]);
			assertEquals(on, sounds.wasResourcePlayed(R.raw.line));
			assertEquals(on, shadowOf(BaseActivity.vibrator).isVibrating());
			// Each game is destroyed before the loop builds the next one with the settings
			// switched.
			controller.pause().stop().destroy();
		}
	}
}
