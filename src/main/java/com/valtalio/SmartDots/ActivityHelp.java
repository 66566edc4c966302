/*
 * Shows the help screen: inflates the help layout into the shared main layout, displays the
 * bundled help.html in a WebView and links to the About screen. It follows the same pattern as the
 * other menu screens: the username is restored on resume, the receiver is live from onStart to
 * onStop, and a click sound plays on taps.
 */
package com.valtalio.SmartDots;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActivityHelp extends BaseActivity implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
	    LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
	    getLayoutInflater().inflate(R.layout.help, inside);
	    
	    // setupBuyButton is called here and again in onResume, which runs right after onCreate.
	    setupBuyButton(true);
	    
	    Button ButtonAbout = (Button)findViewById(R.id.ButtonAbout);
	    ButtonAbout.setOnClickListener(this);
	    
	    Button ButtonBack = (Button)findViewById(R.id.ButtonBack);
	    ButtonBack.setOnClickListener(this);
	    
	    // display game info
		WebView webview = (WebView) findViewById(R.id.gameInfo);
		webview.loadUrl("file:///android_asset/help.html");
		// A transparent WebView background lets the screen's own background show behind the page.
		webview.setBackgroundColor(Color.TRANSPARENT);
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
	
		// Unlike ActivityAbout, the sound plays for every tap before the switch, including About.
		if (preferences.getBoolean("com.valtalio.SmartDots.sound", true) == true) {
			playSound(1);
		}
		
		switch (v.getId()) {
		
		case R.id.ButtonBack:
	       	finish();
			break;
			
	    case R.id.ButtonAbout:
	    	// About is stacked on top of this screen, so its back button returns here.
	    	startActivity(new Intent(this.getApplicationContext(), ActivityAbout.class));
	        break;
	        
		}
	}
}
