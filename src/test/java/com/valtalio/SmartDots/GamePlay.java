/*
 * Helpers the offline game tests share. open() clicks ActivityPrepare's radios and Play, builds
 * ActivityGame from the intent that click started, then pauses the Choreographer, so frames and
 * delayed work only run when idle() moves the main looper's clock. Taps and drawable levels use
 * views found by tag inside gameBoardTable. draw(), lines() and freeLine() work on the GameBoard
 * directly, with the same tag form: two letters, then x, then y. stats() opens the preferences
 * under the key the app uses when no one is logged in. frame() replays the turn frame's newest
 * animation to read where it stops.
 */
package com.valtalio.SmartDots;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.valtalio.SmartDots.libraries.EncryptedPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Shared by the offline game tests: the game started as a user starts it, taps on its board. */
final class GamePlay {

	/**
	 * Moves the main looper's clock forward by millis and runs everything due in that time, so
	 * posted delays fire only as far as a test allows.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * ActivityPrepare with the given radios clicked, then Play: the game it opens, laid out. The
	 * game screen lays itself out again on every frame once the game is over (GameLayout.onLayout
	 * sets the result text again), so frames wait for the clock, or idle() would never end.
	 */
	static ActivityController<ActivityGame> open(int... radios) {
		ActivityPrepare prepare = Robolectric.buildActivity(ActivityPrepare.class).setup().get();
		for (int radio : radios) {
			prepare.findViewById(radio).performClick();
		}
		prepare.findViewById(R.id.ButtonPlay).performClick();
		Intent next = shadowOf(prepare).getNextStartedActivity();
		ActivityController<ActivityGame> game = Robolectric.buildActivity(ActivityGame.class, next).setup();
		// Runs the work already due before frames are paused.
		idle(0);
		ShadowChoreographer.setPaused(true);
		return game;
	}

	/** The per-user stats as the app keeps them (no one logged in). */
	static EncryptedPrefs stats() {
		EncryptedPrefs settings = new EncryptedPrefs(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), "com.valtalio.SmartDots.username");
		settings.setSecretKey("");
		return settings;
	}

	static View view(ActivityGame game, String tag) {
		return game.findViewById(R.id.gameBoardTable).findViewWithTag(tag);
	}

	static void tap(ActivityGame game, String tag) {
		view(game, tag).performClick();
	}

	static int level(ActivityGame game, String tag) {
		return ((ImageView) view(game, tag)).getDrawable().getLevel();
	}

	/** Plays lines straight on the board, for whoever's turn it is: "he12" is he at x 1, y 2. */
	static void draw(GameBoard board, String... tags) {
		for (String tag : tags) {
			// Only single digits are read, from the tag's third and fourth characters, so "ve03"
			// gives x 0, y 3.
			int x = tag.charAt(2) - '0';
			int y = tag.charAt(3) - '0';
			// Any tag not starting with "he" is played as a vertical line.
			if (tag.startsWith("he")) {
				board.playHorizontalLine(x, y);
			}
			else {
				board.playVerticalLine(x, y);
			}
		}
	}

	/** Every line of the board, in tag order. */
	static List<String> lines(GameBoard board) {
		List<String> lines = new ArrayList<>();
		// For a 3x3 board x and y both run 0..3. "he" tags need y < 3 and "ve" tags need x < 3,
		// giving 4*3 + 3*4 = 24 lines, ordered by x, then y, with "he" before "ve" at each point.
		for (int x = 0; x <= board.columnCount; x++) {
			for (int y = 0; y <= board.rowCount; y++) {
				if (y < board.rowCount) {
					lines.add("he" + x + y);
				}
				if (x < board.columnCount) {
					lines.add("ve" + x + y);
				}
			}
		}
		return lines;
	}

	/** The first line not played yet. */
	static String freeLine(GameBoard board) {
		for (String line : lines(board)) {
			// hasLine gets x, y and the two-letter type parsed as in draw(); null is returned once
			// every line is played.
			if (!board.hasLine(line.charAt(2) - '0', line.charAt(3) - '0', line.substring(0, 2))) {
				return line;
			}
		}
		return null;
	}

	/** Where the turn frame ends up, along Matrix.MTRANS_X or MTRANS_Y, after its last slide. */
	static float frame(ActivityGame game, int axis) {
		// Reads the animation set last on movingFrame; if none was ever set this is null and the
		// next line throws.
		Animation slide = game.findViewById(R.id.movingFrame).getAnimation();
		Transformation t = new Transformation();
		// A 1x1 view and parent, a start at 0 and a sample at 1000 ms give the slide's end value,
		// because an animation no longer than that is clamped to its end.
		slide.initialize(1, 1, 1, 1);
		slide.setStartTime(0);
		slide.getTransformation(1000, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		// MTRANS_X and MTRANS_Y index the translation entries of the 3x3 matrix.
		return values[axis];
	}
}
