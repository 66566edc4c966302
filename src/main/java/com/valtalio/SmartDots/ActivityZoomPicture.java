/*
 * Shows a larger profile picture for one user, with the username from the intent extras as the
 * title. The picture URL is built from the "fbUID" extra against the Facebook Graph picture
 * endpoint and loaded by Picasso. The close button just finishes the activity.
 */
package com.valtalio.SmartDots;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class ActivityZoomPicture extends BaseActivity {
	private String fbUid;

	public void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 

		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoom_picture);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.dialog_title);  

		
		// The caller must supply extras; getExtras returns null otherwise and the next line would
		// throw.
		Bundle extras = getIntent().getExtras();
		
		fbUid = extras.getString("fbUID");
		String username = extras.getString("username"); 

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(username);

		ImageView picture = (ImageView) findViewById(R.id.picture);
		String picture_url = "https://graph.facebook.com/" + fbUid + "/picture?type=large";
		picture.setTag(picture_url);
		// The no_picture drawable shows until the download completes, and it stays if the download
		// fails.
		Picasso.with(this).load(picture_url).placeholder(R.drawable.no_picture).into(picture);

		Button ButtonClose = (Button) findViewById(R.id.ButtonClose);
		ButtonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	protected void onDestroy() {
		super.onDestroy();

	}

}
