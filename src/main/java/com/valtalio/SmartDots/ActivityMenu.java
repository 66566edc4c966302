/*
 * Runs the main menu: inflates the menu into the base class's insideLayout, slides its five
 * buttons in, and starts the chosen screen. On first launch it also opens the help popup once,
 * guarded by a stored flag. Multiplayer needs both a stored username and a network: without a
 * username it sets multiplayerFlag and opens the profile, and without a network it shows the
 * connection-failed dialog. onResume restores the username that onClick reads, and the receiver is
 * live only between onStart and onStop.
 */
package com.valtalio.SmartDots;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.valtalio.SmartDots.multiplayer.ActivityMultiplayer;

public class ActivityMenu extends BaseActivity implements View.OnClickListener {

	/**
	 * Loaded once in onCreate; each animation object is shared by several buttons.
	 */
	private Animation slideLeftAnim, slideRightAnim;
	private Button singleplayerButton, multiplayerButton, scoresButton, settingsButton, helpButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutInflater.inflate(R.layout.menu, insideLayout);
		// applyTypeface runs after inflation so the newly added menu views receive the font.
		applyTypeface(insideLayout);

		slideLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
	    slideRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
	    
	    // show help popup
		if (!preferences.getBoolean("com.valtalio.SmartDots.help_popup_shown", false)) {
			startActivity(new Intent(this.getApplicationContext(), ActivityHelpPopup.class));
			preferences.edit().putBoolean("com.valtalio.SmartDots.help_popup_shown", true).apply();
		} 
	    
	    singleplayerButton = (Button)findViewById(R.id.ButtonSingleplayer);
	    singleplayerButton.setOnClickListener(this);
	    multiplayerButton = (Button)findViewById(R.id.ButtonMultiplayer);
	    multiplayerButton.setOnClickListener(this);
	    scoresButton = (Button)findViewById(R.id.ButtonScores);
	    scoresButton.setOnClickListener(this);
	    settingsButton = (Button)findViewById(R.id.ButtonSettings);
	    settingsButton.setOnClickListener(this);
	    helpButton = (Button)findViewById(R.id.ButtonHelp);
	    helpButton.setOnClickListener(this);
		
		// The 40 ms delay starts the animations after onCreate has returned rather than during it.
		handler = new Handler();
	    handler.postDelayed(new Runnable() { public void run() { 
	    	// Directions alternate down the menu: singleplayer, scores and help slide from the
	    	// left, multiplayer and settings from the right.
	    	singleplayerButton.startAnimation(slideLeftAnim);
	    	multiplayerButton.startAnimation(slideRightAnim);
	    	scoresButton.startAnimation(slideLeftAnim);
	    	settingsButton.startAnimation(slideRightAnim);
	    	helpButton.startAnimation(slideLeftAnim);
	    	}}, 40);
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		// restore saved username
		username = settings.getString("com.valtalio.SmartDots.username", "");
		if (!username.equals("")) {
			settings.setSecretKey(username);   // load settings for previously loged in user
		}
				
		setupBuyButton(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("BROADCAST_SMARTDOTS"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
	}
	
	@Override
	public void onClick(View v) {
	    		
		// As on the other screens, the click sound follows the preference stored at the time of the
		// tap (Settings may have changed it while the menu stayed below).
		if (preferences.getBoolean("com.valtalio.SmartDots.sound", true)) {
			playSound(1);
		}

		switch (v.getId()) {
			
		case R.id.ButtonSingleplayer:
			startActivity(new Intent(this.getApplicationContext(), ActivityPrepare.class));
			break;
		
		case R.id.ButtonMultiplayer:
			// username is set in onResume; an empty string means no one is logged in.
			if (!username.equals("")) {
				if (isNetworkAvailable()) {
					startActivity(new Intent(this.getApplicationContext(), ActivityMultiplayer.class));
				}
				else {
					try {
						AlertDialog.Builder dialog = showConnectionFailedDialog();
						// Cancelling the dialog posts checkNetworkRunnable to the handler created
						// in onCreate.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { handler.post(checkNetworkRunnable); } });
					}
					catch (Exception e) { }
				}
		    }
		    else {
		    	// multiplayerFlag is set before the profile opens, the same as the payments path
		    	// in ActivityAbout.
		    	multiplayerFlag = true;
		    	openUserProfile(true);
		    }
			break;
		
		case R.id.ButtonScores:
			startActivity(new Intent(this.getApplicationContext(), ActivityScores.class));
	        break;
		
		case R.id.ButtonSettings:
			startActivity(new Intent(this.getApplicationContext(), ActivitySettings.class));
	        break;
		
		case R.id.ButtonHelp:    	
			startActivity(new Intent(this.getApplicationContext(), ActivityHelp.class));
	        break;
		}
	}
}
