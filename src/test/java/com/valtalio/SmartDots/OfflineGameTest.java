package com.valtalio.SmartDots;

import static com.valtalio.SmartDots.GamePlay.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
		assertEquals(View.GONE, prepare.findViewById(R.id.android_text).getVisibility());
		((EditText) prepare.findViewById(R.id.friend_name)).setText("Ann");
		prepare.findViewById(R.id.ButtonPlay).performClick();
		assertTrue(prepare.isFinishing());
		assertEquals(1, prefs.getInt("com.valtalio.SmartDots.rules", 0));
		assertEquals("passplay", prefs.getString("com.valtalio.SmartDots.game_mode", ""));

		ActivityGame game = Robolectric.buildActivity(ActivityGame.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
		assertEquals(4, game.gameLogic.columnCount);
		assertEquals(game.getString(R.string.mode_passplay), text(game, R.id.paperGame));
		assertEquals("Ann", text(game, R.id.rightUsername));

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
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + box.getWidth() / 2, at[1] + 2, 0));
		assertTrue(board.hasLine(1, 1, "he"));
		assertEquals(2, level(game, "he11"));
		assertEquals(1, board.currentPlayer);
		GameLayout layout = (GameLayout) game.findViewById(R.id.gameLayout);
		assertTrue(layout.rightPictureX > layout.leftPictureX);
		assertEquals(layout.rightPictureX - layout.leftPictureX, frameX(game), 0.5);

		String other = freeLine(board);
		tap(game, other);
		assertEquals(game.getString(R.string.itsOpponentsMove), game.toastText.getText().toString());
		idle(Integer.parseInt(game.getString(R.string.android_move_duration)) - 1);
		assertEquals(1, board.clickedLines.size());
		idle(1);
		assertEquals(2, board.clickedLines.size());
		assertEquals(0, board.currentPlayer);
		assertEquals(1, level(game, "he11"));
		assertEquals(0, frameX(game), 0.5);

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
		assertEquals(9, mine + board.playerScores[1]);
		assertEquals(String.valueOf(mine), text(game, R.id.leftScoreCount));
		boolean won = mine > board.playerScores[1];
		assertEquals(game.getString(won ? R.string.singleplayer_won : R.string.singleplayer_lost).replace("%s", "5"), text(game, R.id.game_over_text));
		assertEquals(won ? 5 : 0, stat("stars"));
		assertEquals(won ? 1 : 0, stat("won"));
		assertEquals(won ? 0 : 1, stat("lost"));
	}

	/** A game against the computer with every line but he00 played and the scores set; then he00 is tapped. */
	private ActivityController<ActivityGame> lastLine(int size, int mine, int computer) {
		ActivityController<ActivityGame> controller = open(size);
		ActivityGame game = controller.get();
		for (String line : lines(game.gameLogic)) {
			if (!line.equals("he00")) {
				draw(game.gameLogic, line);
			}
		}
		game.gameLogic.playerScores = new int[] {mine, computer};
		game.gameLogic.currentPlayer = 0;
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
		controller.pause().stop().destroy();
		Intent next = shadowOf(game).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static int stat(String name) {
		return stats().getInt("com.valtalio.SmartDots." + name, 0);
	}

	// J4's endings: a win adds 5 stars and a won game, a loss takes 5 and adds a lost one, a tie
	// counts nothing, a win crossing a rank shows the promotion; New game, High scores and Exit.
	@Test
	public void gameOverCountsAndButtons() {
		stats().setInt("com.valtalio.SmartDots.stars", 7);
		ActivityController<ActivityGame> game = lastLine(R.id.size3x3, 4, 4);
		assertEquals(game.get().getString(R.string.singleplayer_won).replace("%s", "5"), text(game.get(), R.id.game_over_text));
		assertEquals(R.drawable.youwin, picture(game.get()));
		assertEquals(12, stat("stars"));
		assertEquals(1, stat("won"));
		assertEquals(ActivityPrepare.class.getName(), press(game, R.id.ButtonNewGame));

		game = lastLine(R.id.size3x3, 3, 5);
		assertEquals(game.get().getString(R.string.singleplayer_lost).replace("%s", "5"), text(game.get(), R.id.game_over_text));
		assertEquals(R.drawable.youlose, picture(game.get()));
		assertEquals(7, stat("stars"));
		assertEquals(1, stat("lost"));
		assertEquals(ActivityScores.class.getName(), press(game, R.id.ButtonHighScore));

		game = lastLine(R.id.size4x4, 7, 8);
		assertEquals(game.get().getString(R.string.its_a_tie), text(game.get(), R.id.game_over_text));
		assertEquals(R.drawable.tie, picture(game.get()));
		assertEquals(7, stat("stars"));
		assertEquals(1, stat("won"));
		assertEquals(1, stat("lost"));
		assertNull(press(game, R.id.ButtonExitToMenu));

		stats().setInt("com.valtalio.SmartDots.stars", 15);
		game = lastLine(R.id.size3x3, 4, 4);
		assertEquals(game.get().getString(R.string.promotion_text).replace("%r", game.get().rankNames[1]), text(game.get(), R.id.game_over_text));
		assertEquals(R.drawable.rank_1, picture(game.get()));
		assertEquals(20, stat("stars"));
		assertEquals(2, stat("won"));
	}
}
