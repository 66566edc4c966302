/*
 * Shows the About screen inside the shared main layout and routes its taps: back, rate the app,
 * invite a friend through a share intent, and open the app's page. Store links pick the Amazon or
 * market URL from the forAmazon string resource. On resume it reloads the stored username into the
 * base class state and refreshes the buy button. Between onStart and onStop it listens for local
 * "BROADCAST_SMARTDOTS" broadcasts through commandReceiver.
 */
package com.valtalio.SmartDots;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.SmartDots.payments.ActivityPayments;

public class ActivityAbout extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
	    LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
	    // The about layout is inflated into the "inside" container of main, so the findViewById
	    // calls below find views from both layouts.
	    getLayoutInflater().inflate(R.layout.about, inside);
	    
	    Button ButtonBack = (Button) findViewById(R.id.ButtonBack);
	    ButtonBack.setOnClickListener(this);
	    
	    TextView versionInfo = (TextView) findViewById(R.id.version_info);
	    // The version string resource holds a "%v" placeholder that is replaced by the version
	    // name, e.g. "Version %v" becomes "Version 1.2" when the version name is "1.2".
	    versionInfo.setText(getString(R.string.app_version_info).replace("%v", MyApp.getVersionName()));
	    
	    TextView appUrl = (TextView) findViewById(R.id.app_url);
	    appUrl.setOnClickListener(this);
	    
	    Button ButtonRateComment = (Button) findViewById(R.id.ButtonRateComment);
		ButtonRateComment.setOnClickListener(this);
	    
	    Button ButtonInviteFriend = (Button) findViewById(R.id.ButtonInviteFriend);
		ButtonInviteFriend.setOnClickListener(this);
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
		// Registered in onStart and unregistered in onStop so commandReceiver only gets broadcasts
		// while the screen is visible; the two calls must stay paired.
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("BROADCAST_SMARTDOTS"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
	}

	@Override
	public void onClick(View v) {
		
	    switch (v.getId()) {
        
        // Purchases need a logged-in user. Otherwise multiplayerFlag is set and the profile screen
        // opens instead.
        case R.id.ButtonPayments:
        	if (!username.equals("")) {
        		startActivity(new Intent(this.getApplicationContext(), ActivityPayments.class));
            }
            else {
            	multiplayerFlag = true;
            	openUserProfile(true);
            }
        	break;
	       
        case R.id.ButtonBack:
        	// Sound is on unless the preference was stored as false; the click plays before the
        	// screen finishes.
        	if (preferences.getBoolean("com.valtalio.SmartDots.sound", true) == true) {
				playSound(1);
			}
	    	
        	finish();
            break;
            
        case R.id.ButtonRateComment:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Only the exact string "1" selects the Amazon URL; any other value falls back to the
			// market URL.
			intent.setData(Uri.parse(getString(R.string.forAmazon).equals("1") ? getString(R.string.amazonURL) : getString(R.string.marketURL)));
			startActivity(intent);
        	break;

        case R.id.ButtonInviteFriend:
		    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    emailIntent.setType("text/html");
		    emailIntent.putExtra(
		    			android.content.Intent.EXTRA_SUBJECT, 
		    			getString(R.string.inviteFriendSubject)
		    		);
		    String url = getString(R.string.forAmazon).equals("1") ? getString(R.string.amazonURL) : getString(R.string.marketURL);
		    // The HTML is turned into styled text so mail apps that accept spanned text can show
		    // the URL as a link.
		    Spanned emailBody = Html.fromHtml(
					"Hi,<br/>" +
					"I found this great Android game - Smart Dots Multiplayer.<br/><br/>" +
					"You can find it here:<br/>" +
					"<a href=\"" + url + "\">" + url
				);
		    emailIntent.putExtra(
		    			Intent.EXTRA_TEXT,
		    			emailBody
		    		);
		    // A chooser titled with the app name lets the user pick which app sends the invite.
		    startActivity(Intent.createChooser(emailIntent, getText(R.string.app_name)));
        	break;
        
        case R.id.app_url:
			Intent intentAppUrl = new Intent(Intent.ACTION_VIEW);
			intentAppUrl.setData(Uri.parse(getString(R.string.facebookPageURL)));
			startActivity(intentAppUrl);
        	break;
	    }
	}
}
