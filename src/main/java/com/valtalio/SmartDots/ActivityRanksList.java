/*
 * Shows the list of ranks in a dialog-style screen with a custom title bar and a close button. It
 * extends Activity directly, so none of the BaseActivity state or receivers used by the other
 * screens apply here.
 */
package com.valtalio.SmartDots;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ActivityRanksList extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);	
		
		// The title feature is requested after super.onCreate but still before setContentView,
		// which is the order the framework requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ranks_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		
		((TextView) findViewById(R.id.title)).setText(R.string.ranksTitle);
		
		Button ButtonClose = (Button)findViewById(R.id.ButtonClose);
		ButtonClose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
	}
}
