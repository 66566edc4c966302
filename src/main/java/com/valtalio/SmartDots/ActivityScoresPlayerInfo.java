/*
 * Shows one player's profile in a window with a custom title, built from the JSON entry passed in
 * the MULTIPLAYER_INVITE_USER_JSON extra; if it cannot be parsed, the activity finishes without
 * showing anything.
 */
package com.valtalio.SmartDots;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class ActivityScoresPlayerInfo extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom title feature has to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scores_player_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.dialog_title);
		
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(R.string.playerInfoTitle);
		
    Bundle extras = getIntent().getExtras();
    if (extras != null){
    	String player_profile = extras.getString("MULTIPLAYER_INVITE_USER_JSON");
    	try {
				profilePlayer = new PlayerInfo(new JSONObject(player_profile));
			} catch (Exception e) {
				profilePlayer = null;
			}
    }

    // Finishes at once when no profile could be built, so nothing below runs on a null player.
    if(profilePlayer == null){
    	finish();
    } else {
      LinearLayout playerProfile = (LinearLayout) findViewById(R.id.playerProfile);
    	// The profile layout is inflated into its container before showPlayerInfo fills it.
    	this.getLayoutInflater().inflate(R.layout.player_profile, playerProfile);
    	showPlayerInfo(profilePlayer);
    	Button ButtonClose = (Button) findViewById(R.id.ButtonClose);
    	ButtonClose.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
      });
    }
	}
	
}
