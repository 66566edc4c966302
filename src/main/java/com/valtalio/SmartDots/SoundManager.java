/*
 * Static holder of the typeface and the sound player. init loads each numbered sound once for the
 * whole app, and play does nothing until init has run.
 */
package com.valtalio.SmartDots;

import android.content.Context;
import android.graphics.Typeface;

import com.valtalio.SmartDots.libraries.SoundPlayer;

/**
 * The app's shared look and sound: the typeface of the My* widgets, and the sounds behind
 * BaseActivity.playSound (1 click, 3 line, 4 lost, 5 won or tie, 6 promotion, 7 chat message).
 */
public class SoundManager {

	public static Typeface typeface = Typeface.DEFAULT_BOLD;

	private static SoundPlayer soundPlayer;

	public static void init(Context context) {
		// Guarded, so every screen's onCreate can call init while the sounds load only once, bound
		// to the application context.
		if (soundPlayer == null) {
			soundPlayer = new SoundPlayer();
			soundPlayer.init(context.getApplicationContext());
			soundPlayer.load(1, R.raw.click);
			soundPlayer.load(3, R.raw.line);
			soundPlayer.load(4, R.raw.lost);
			soundPlayer.load(5, R.raw.won);
			soundPlayer.load(6, R.raw.promotion);
			soundPlayer.load(7, R.raw.message);
		}
	}

	public static void play(int index) {
		// Playing index 2, or any number not loaded above, is passed on to the player as is.
		if (soundPlayer != null) {
			soundPlayer.play(index);
		}
	}
}
