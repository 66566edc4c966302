/*
 * Splash screen that shows its layout, then opens ActivityMenu and finishes itself after a delay
 * in milliseconds parsed from the splash_duration string resource. onDestroy removes the pending
 * task, so leaving the splash early does not launch the menu afterwards.
 */
package com.valtalio.SmartDots;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

public class ActivitySplashScreen extends Activity {

    Runnable openMenuTask;
    Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        handler = new Handler();

		openMenuTask = new Runnable() {
			@Override
			public void run() {

				startActivity(new Intent(getApplicationContext(), ActivityMenu.class));
				finish();
			}
		};

        handler.postDelayed(openMenuTask, Integer.parseInt(getString(R.string.splash_duration)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(openMenuTask);
	}
	
} // ActivitySplashScreen
