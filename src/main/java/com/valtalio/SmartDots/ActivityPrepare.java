/*
 * Sets up a game on one device: the player picks a board size (rules 0 to 3), single or
 * pass-and-play mode and a friend's name, each saved to preferences as it changes, and then
 * ActivityGame is launched. The same screen also serves while an online session is running
 * (multiplayerRunning, taken from the intent or saved state). In that case the opponent choice is
 * hidden, the mode is forced to single, sync runs while the screen is started, and Back or leaving
 * the app exits multiplayer. An accepted invite comes back in onActivityResult with request code
 * 11 and starts a multiplayer game instead.
 */
package com.valtalio.SmartDots;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valtalio.SmartDots.multiplayer.ActivityMultiplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPrepare extends BaseActivity  {
    
	private RadioButton size3x3Radio, size4x4Radio, size5x5Radio, size6x6Radio, singleRadio, passPlayRadio;
    private EditText friendNameEdit;
    private TextView modeHintText;
    private Button playButton;
    private InputMethodManager inputMethodManager;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        layoutInflater.inflate(R.layout.prepare_play, insideLayout);

        // Looked up once; the mode setters below use it to show or hide the keyboard.
        if (inputMethodManager == null) {
	    	inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    }
        
        // check for rules settings
        size3x3Radio = (RadioButton) findViewById(R.id.size3x3);
        size4x4Radio = (RadioButton) findViewById(R.id.size4x4);
        size5x5Radio = (RadioButton) findViewById(R.id.size5x5);
        size6x6Radio = (RadioButton) findViewById(R.id.size6x6);
        
        // A stored value outside 0 to 3 leaves every size radio unchecked and writes nothing back.
        int rules = preferences.getInt("com.valtalio.SmartDots.rules", 0);
        
        if (rules == 0) {
        	size3x3Radio.setChecked(true);
        	// Saving the value that was just read stores the default 0 when the key was missing.
        	saveBoardSize(0);
        }
        else if (rules == 1) {
        	size4x4Radio.setChecked(true);
        	saveBoardSize(1);
        }
        else if (rules == 2) {
        	size5x5Radio.setChecked(true);
        	saveBoardSize(2);
        }
        else if (rules == 3) {
        	size6x6Radio.setChecked(true);
        	saveBoardSize(3);
        }
        
        Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		multiplayerRunning = extras.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
    		multiplayerStarted = extras.getBoolean("MULTIPLAYER_MULTIPLAYER");
		}
        
        // Saved state is read after the extras, so after recreation it overrides them; invitesOpen
        // is restored only from saved state.
        if (savedInstanceState != null) {
    		multiplayerRunning = savedInstanceState.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
    		multiplayerStarted = savedInstanceState.getBoolean("MULTIPLAYER_MULTIPLAYER");
    		invitesOpen = savedInstanceState.getBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN");
		}
        
        // In an online session only single-player is offered: the "remain online" text shows, the
        // opponent chooser hides, and the stored mode is forced to "single" before the mode check
        // below reads it.
        if (multiplayerRunning) {
        	TextView remain_online_text = (TextView)findViewById(R.id.remain_online_text);
    	    remain_online_text.setVisibility(View.VISIBLE);
    	    
    	    ((LinearLayout)findViewById(R.id.choose_opponent)).setVisibility(View.GONE);
    	    
    	    preferences.edit().putString("com.valtalio.SmartDots.game_mode", "single").apply();
        }
        
        singleRadio = (RadioButton) findViewById(R.id.rb_single);
		passPlayRadio = (RadioButton) findViewById(R.id.rb_passplay);
	    
		modeHintText = (TextView) findViewById(R.id.android_text);
        friendNameEdit = (EditText) findViewById(R.id.friend_name);
        
        String friendName = preferences.getString("com.valtalio.SmartDots.friend_name", "");
        friendNameEdit.setText(friendName);
        
        // handle click on "Single player" label
	    singleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setSinglePlayerMode(true);
					setPassPlayMode(false);
				}
			}
	    });
		
		// handle click on "pass-n-play" label
		passPlayRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setPassPlayMode(true);
					setSinglePlayerMode(false);
				}
			}
	    });
		
		// Any stored mode other than "single", including "passplay", opens in pass-and-play.
		if (preferences.getString("com.valtalio.SmartDots.game_mode", "single").equals("single")) {
			setSinglePlayerMode(true);
			setPassPlayMode(false);
		}
		else {
			setPassPlayMode(true);
			setSinglePlayerMode(false);
		}
	    
	    // The radio's tag is parsed as the rules number, matching the 0 to 3 mapping above; a tag
	    // that isn't an integer would throw NumberFormatException.
	    CompoundButton.OnCheckedChangeListener boardChangeListener = new CompoundButton.OnCheckedChangeListener() {
    		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if (isChecked) {
    				saveBoardSize(Integer.parseInt(buttonView.getTag().toString()));
    			}
    		}
        };
        // Attached after the initial check above, so restoring the saved size does not go through
        // this listener; saveBoardSize is called directly there instead.
        size3x3Radio.setOnCheckedChangeListener(boardChangeListener);
        size4x4Radio.setOnCheckedChangeListener(boardChangeListener);
        size5x5Radio.setOnCheckedChangeListener(boardChangeListener);
        size6x6Radio.setOnCheckedChangeListener(boardChangeListener);
	    
	    // start game button
  	  	playButton = (Button) findViewById(R.id.ButtonPlay);
  	  	playButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
    	
	    		// play button sound
		    	if (preferences.getBoolean("com.valtalio.SmartDots.sound", true) == true) {
		    		playSound(1);
		    	}
		    	
		    	// The friend name is saved in either mode, so the field is prefilled next time.
		    	preferences.edit().putString("com.valtalio.SmartDots.friend_name", friendNameEdit.getText().toString()).apply();
		    	
		    	// Sync stops before the game starts; onStop would stop it again as the screen
		    	// finishes.
		    	stopSync();

				// start new game
				finish();
				// Because this screen finishes first, backing out of the game does not return
				// here; the game receives both multiplayer flags.
				Intent gameIntent = new Intent(getApplicationContext(), ActivityGame.class);
				gameIntent.putExtra("MULTIPLAYER_SINGLEPLAYER_ONLINE", multiplayerRunning);
				gameIntent.putExtra("MULTIPLAYER_MULTIPLAYER", multiplayerStarted);
				startActivity(gameIntent);
	    	}
    	});
	    
	    // display game stars
        setupStarsView();
        
    	applyTypeface(insideLayout);
	}
    
	/**
	 * Stores the rules value 0 to 3 that onCreate later reads to reselect the board size.
	 */
	protected void saveBoardSize(Integer rules) {
		preferences.edit().putInt("com.valtalio.SmartDots.rules", rules).apply();
	}

	/**
	 * True checks the radio, shows the hint, hides the keyboard and stores "single". False only
	 * hides the hint and leaves the radio and the preference to the other mode's setter.
	 */
	private void setSinglePlayerMode(boolean status) {
		
		if (status) {
			singleRadio.setChecked(true);
			modeHintText.setVisibility(View.VISIBLE);
			
			inputMethodManager.hideSoftInputFromWindow(friendNameEdit.getWindowToken(), 0);
			
			preferences.edit().putString("com.valtalio.SmartDots.game_mode", "single").apply();
		}
		else {
			modeHintText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Mirrors the single-player setter: true focuses the name field, asks for the keyboard
	 * implicitly and stores "passplay"; false hides the field.
	 */
	private void setPassPlayMode(boolean status) {
		
		if (status) {
			passPlayRadio.setChecked(true);
			friendNameEdit.setVisibility(View.VISIBLE);
			friendNameEdit.requestFocus();
			
			inputMethodManager.showSoftInput(friendNameEdit, InputMethodManager.SHOW_IMPLICIT);
			
			preferences.edit().putString("com.valtalio.SmartDots.game_mode", "passplay").apply();
		}
		else {
			friendNameEdit.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// Back in an online session leaves multiplayer and reopens ActivityMultiplayer.
	        	// Outside a session handled stays false, so default Back handling applies.
	        	if (multiplayerRunning) {
	        		multiplayerRunning = false;
	        		finish();
	        		
	        		handler.post(exitMultiplayerRunnable);
	        		
	    	    	startActivity(new Intent(this.getApplicationContext(), ActivityMultiplayer.class));
	    	    	
	    	    	handled = true;
	        	}
	    	    break;
	    	}
    	    return handled ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setupBuyButton(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("BROADCAST_SMARTDOTS"));
		
		// The invites button and sync start only in an online session. launchingActivity is reset
		// so that a later onUserLeaveHint counts as leaving the app.
		if (multiplayerRunning) {
			setupInvitesButton();
			
			startSync();
		}
		
		launchingActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		stopSync();
		
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
	}

	@Override
	protected void onUserLeaveHint() { 
		super.onUserLeaveHint();
		
		// onUserLeaveHint fires when the user moves away, e.g. with Home. launchingActivity tells
		// this apart from starting one of the app's own screens, which keeps the session.
		if (multiplayerRunning && !launchingActivity) {
			stopSync();
			
			handler.post(exitMultiplayerRunnable);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The keys match the intent extras, so onCreate reads both sources the same way.
		outState.putBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE", multiplayerRunning);
		outState.putBoolean("MULTIPLAYER_MULTIPLAYER", multiplayerStarted);
		outState.putBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN", invitesOpen);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result that comes back clears the invite-open and launching flags.
		invitesOpen = false;
		launchingActivity = false;
		
		// Only an OK result for request 11 starts a game; any other result also clears
		// multiplayerInviter.
		if (requestCode == 11 && resultCode == RESULT_OK) {
			stopSync();
			
			if (data != null) {
				// The profile extra is a JSON string parsed into lastProfilePlayer. If parsing
				// fails or no player is set, lastProfilePlayer keeps its previous value.
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("MULTIPLAYER_FROM_PLAYER_PROFILE")) {
					inviteFromPlayer = data.getExtras().getString("MULTIPLAYER_FROM_PLAYER_PROFILE");
				}
				
				try {
					if (inviteFromPlayer != null) {
						lastProfilePlayer = new BaseActivity.PlayerInfo(new 
							JSONObject(inviteFromPlayer));
					}
				} 
				catch (JSONException e) { }
				
				// Bundle.getInt returns 0 for a missing key, so absent rules or stars become 0.
				multiplayerGameRules = data.getExtras().getInt("MULTIPLAYER_GAME_RULES");
				multiplayerGameStars = data.getExtras().getInt("MULTIPLAYER_GAME_STARS");
			}
			
			startMultiplayerGame();
		}
		else {
			multiplayerInviter = false;
			invitesOpen = false;
		}
	}
}
