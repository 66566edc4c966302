/*
 * Shows a dialog-style help popup, opened once from the menu: a custom title bar with the help
 * popup title, the bundled help.html in a transparent WebView, and an OK button that closes it.
 */
package com.valtalio.SmartDots;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class ActivityHelpPopup extends BaseActivity implements com.a.a.a.d.d {

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// A window feature must be requested before content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);	

		setContentView(R.layout.help_popup);
		// The custom title layout is applied after the content view, and only then can its title
		// view be found and filled.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		((TextView) findViewById(R.id.title)).setText(R.string.helpPopupTitle);		
		
		Button ButtonOK = (Button)findViewById(R.id.ButtonOK);
		ButtonOK.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
	    
	    // display game info
		WebView webview = (WebView) findViewById(R.id.gameInfo);
		webview.loadUrl("file:///android_asset/help.html");
		webview.setBackgroundColor(Color.TRANSPARENT);
	}
}
