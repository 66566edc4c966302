/*
 * Shows the player's profile screen and runs three server exchanges: logout, username change and
 * login through Facebook. onResume reloads the stored username and calls checkLogin, which
 * inflates either a new-or-existing-player chooser or the profile layout and wires its buttons.
 * Each network action runs in its own AsyncTask: the background step posts a form to the server
 * and keeps the raw response, and the post-execute step reads that response string on the UI
 * thread. Facebook session callbacks arrive through a(session), which posts a runnable that starts
 * FacebookSessionTask, and that task starts LoginTask once a Facebook uid is known.
 */
package com.valtalio.SmartDots;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.util.Base64;
import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.libraries.LoadingDialog;
import com.valtalio.SmartDots.multiplayer.ActivityMultiplayer;
import com.valtalio.SmartDots.payments.ActivityPayments;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile screen: login, logout and username change.
 */

public class ActivityUser extends BaseActivity implements com.a.a.a.d.d {

	/**
	 * Holds the editable name field of the profile layout. It is assigned only when checkLogin
	 * inflates that layout, and the save listener reads it.
	 */
	private TextView usernameEdit;
	/**
	 * The name captured when save is pressed. sendUsernameChange posts it, and it is stored
	 * locally only after the server answers "username_ok".
	 */
	private String newUsername;		
	/**
	 * Last session handed to a(session). FacebookSessionTask passes it to handleFacebookSession on
	 * its background thread.
	 */
	private com.a.a.a.d.c facebookSession;
	/**
	 * Kept so that facebookRunnable starts a new session task only when no earlier one is still
	 * running.
	 */
	private FacebookSessionTask sessionTask;
	/**
	 * Stays false unless the launching intent carries "clickable" as true. When false, save,
	 * logout and login show an error toast instead of acting, and the profile controls are greyed.
	 */
	private boolean canEdit;
	/**
	 * Set before leaving for the picture zoom or the Facebook login screen, so the next onResume
	 * does not rebuild the view. onResume clears it again.
	 */
	private boolean returningFromActivity = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes before
		// super.onCreate and setContentView. The title layout can only be applied after
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.userProfileTitle);
		username = settings.getString("com.valtalio.SmartDots.username", "");
		// suppressDialog is an inherited flag that is set for the life of this screen and cleared
		// again in onDestroy.
		suppressDialog = true;
		facebookUid = settings.getString("com.valtalio.SmartDots.facebook_uid", null);		
		// canEdit is assigned only when the extra is true, so a false or missing extra leaves it
		// at its default of false.
		if (getIntent().getExtras().getBoolean("clickable")) {
			canEdit = getIntent().getExtras().getBoolean("clickable");
		}		
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// Reading the name on every resume picks up a name saved by the registration or login
		// screens started from here. The settings secret key is then switched to that name.
		username = settings.getString("com.valtalio.SmartDots.username", "");
		settings.setSecretKey(username);
		facebookUid = settings.getString("com.valtalio.SmartDots.facebook_uid", null);		
		// Skips the rebuild once after returning from the zoom or Facebook screens. The flag is
		// cleared so that every later resume rebuilds again.
		if (!returningFromActivity)
			checkLogin();
		returningFromActivity = false;
	}
	
	private void checkLogin() {
		LinearLayout user_inside = (LinearLayout) findViewById(R.id.user_inside);
		// The container is emptied first because checkLogin runs on every normal resume and after
		// a failed login. Without this, layouts would pile up inside it.
		user_inside.removeAllViews();
		if (!username.equals("")){
			settings.setSecretKey(username);
		}
		// No stored name means the player is not logged in. Both chooser buttons start their
		// screens with request code 0, and onActivityResult closes this screen when either returns
		// RESULT_OK.
		if (username.equals("")) {
			getLayoutInflater().inflate(R.layout.user_choose, user_inside);
			Button ButtonNewPlayer = (Button)findViewById(R.id.ButtonNewPlayer);
			ButtonNewPlayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(getApplicationContext(), ActivityUserRegistration.class), 0);
				}
			});
			Button ButtonExistingPlayer = (Button)findViewById(R.id.ButtonExistingPlayer);
			ButtonExistingPlayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(getApplicationContext(), ActivityUserLogin.class), 0);
				}
			});
		}
		else {
	    	getLayoutInflater().inflate(R.layout.user_profile, user_inside);
	    	usernameEdit = (EditText) findViewById(R.id.playerUsername);
			ImageView playerRank = (ImageView) findViewById(R.id.playerRank);
			TextView playerStars = (TextView) findViewById(R.id.playerStars);
			TextView playerInfo = (TextView) findViewById(R.id.playerInfo);
			// The position comes from preferences, not settings, and is written there by the login
			// handler. The default 0 hides the line, so only a positive rank is shown, followed by
			// a newline.
			int userPosition = preferences.getInt("com.valtalio.SmartDots.position", 0);
			if (userPosition > 0)
				playerInfo.setText(getString(R.string.position) + ": " + userPosition + "\n");
			int stars = settings.getInt("com.valtalio.SmartDots.stars", 0);
			// The star count selects the small rank icon through rankForStars, which returns an
			// index into rankSmallIcons.
			int rank = rankForStars(stars); 
			playerRank.setImageResource(rankSmallIcons[rank]);			
			usernameEdit.setText(username);							
			Button ButtonSave = (Button)findViewById(R.id.ButtonSave);
			ButtonSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checks run in order: empty, then characters, then length. The pattern
					// uses * and would accept an empty string, so the empty check must come first.
					// For example, "bob!" fails the pattern, while a 16-letter name passes the
					// pattern but fails the 15-character limit.
					if (!canEdit)
						showToast(getApplicationContext(), getString(R.string.errorCantChangeUsernameHere), false);
					else {
						newUsername = usernameEdit.getText().toString();
						if (newUsername.equals(""))
							showToast(getApplicationContext(), getString(R.string.errorUsernameEmpty), false);
				    	else if (!Pattern.matches("[a-zA-Z0-9_]*", newUsername)) {
				    		showToast(getApplicationContext(), getString(R.string.errorIncorrectUsername), false);
				    	}
				    	else if (newUsername.length() > 15) {
				    		showToast(getApplicationContext(), getString(R.string.errorUsernameTooLong), false);
				    	}
				    	else
				    		startUsernameChange();
					}
				}
			});			
			playerStars.setText(String.valueOf(stars));
			// This appends to any position text set above. With position 12, 5 wins and 3 losses,
			// the text reads as the position line "…: 12", then a line ending in ": 5/3".
			playerInfo.setText(playerInfo.getText() + getString(R.string.wonLost) + ": " + settings.getInt("com.valtalio.SmartDots.won", 0) + "/" + settings.getInt("com.valtalio.SmartDots.lost", 0));
			Button ButtonLogout = (Button)findViewById(R.id.ButtonLogout);

			// Only the look of Save and Logout changes here. Both buttons stay clickable, and
			// their listeners check canEdit themselves.
			if (!canEdit) {
				usernameEdit.setEnabled(false);
				usernameEdit.setFocusable(false);
				usernameEdit.setTextColor(getResources().getColor(R.color.disabled));
				ButtonSave.setTextColor(getResources().getColor(R.color.disabled));
				ButtonLogout.setTextColor(getResources().getColor(R.color.disabled));
			}				
			ButtonLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!canEdit)
						showToast(getApplicationContext(), getString(R.string.errorCantLogoutHere), false);
					else
						startLogout();
				}
			});	
			Button ButtonClose = (Button)findViewById(R.id.ButtonClose);
			ButtonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});						
			ImageView playerPicture = (ImageView) findViewById(R.id.playerPicture);
			// A linked Facebook uid gives a Graph picture URL. Tapping the picture opens the zoom
			// screen and sets returningFromActivity, so the profile is not rebuilt on return.
			if (facebookUid != null && !facebookUid.equals("")) {
				String picture_url = "https://graph.facebook.com/" + facebookUid + "/picture?type=normal";
				loadPicture(picture_url, playerPicture);
				playerPicture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						returningFromActivity = true;
				    	Intent intent = new Intent(getApplicationContext(), ActivityZoomPicture.class);
				    	intent.putExtra("fbUID", facebookUid);
				    	intent.putExtra("username", username);
					    startActivity(intent);
					}
				});
			}
			else {
				// Without a linked uid, tapping the picture starts the Facebook login, the same as
				// the Facebook button.
				playerPicture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tryLogin();
					}
				});
			}		
		}
		// Looked up after either layout is inflated. The button is hidden once a Facebook uid is
		// stored and otherwise starts tryLogin.
		ImageView facebookButton = (ImageView) findViewById(R.id.FacebookButton);		
		if (facebookUid != null && !facebookUid.equals("")) {			
			facebookButton.setVisibility(View.GONE);
		}
		else {
			facebookButton.setVisibility(View.VISIBLE);
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tryLogin();
				}
			});
		}
    	// Runs last so that the typeface reaches every view just inflated into the container.
    	applyTypeface(user_inside);
	}
	
	private void tryLogin() {
    	if (!canEdit)
    		showToast(getApplicationContext(), getString(R.string.errorCantLoginHere), false);
    	else {
	    	// The flag is set before the network check, so the next resume skips the rebuild even
	    	// if the login never starts.
	    	returningFromActivity = true;
			try {
	    		ConnectivityManager cMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    		// getActiveNetworkInfo returns null when there is no active network. The resulting
	    		// exception lands in the catch and shows the same connection toast as a
	    		// disconnected state.
	    		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
	    		if (netInfo.getState().toString().equals("CONNECTED"))
					startFacebookLogin();
	    		else
		    		showToast(getApplicationContext(), getString(R.string.errorConnectionProblem), false);
	    	} catch (Exception e) {
	    		showToast(getApplicationContext(), getString(R.string.errorConnectionProblem), false);
	    	}
    	}			
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the inherited flags used by this screen and by the follow-up navigation to
		// multiplayer or payments.
		suppressDialog = false;
		multiplayerFlag = false;
		paymentsPending = false;
		}
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {			
    	// Result of the Facebook login screen
    	if (requestCode == 32665) {
			if (resultCode == RESULT_OK) {
				try {
					// The login screen's result intent goes to facebookManager.publish. If that
					// throws, the token, expiry and uid entries in the "FACEBOOK_APP_ID"
					// preferences are blanked.
					facebookManager.publish(data);
				}
				catch (Exception e) {
					SharedPreferences fb_preferences = getSharedPreferences("FACEBOOK_APP_ID", MODE_PRIVATE);
					fb_preferences.edit().putString("accessToken", "").apply();
					fb_preferences.edit().putString("expireTime", "").apply();
					fb_preferences.edit().putString("uid", "").apply();
				}
			}
			else {
				showToast(getApplicationContext(), getString(R.string.errorLoginCanceled), false);
			}
    	}
		// Request code 0 is used only for the registration and login screens. On success this
		// screen closes and goes on to multiplayer if that flag is set, or else to payments if
		// that one is set.
		if(requestCode == 0 && resultCode == RESULT_OK) {
			finish();
			if (multiplayerFlag)
				startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
			else if (paymentsPending)
				startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
		}
    	}

    LogoutTask logoutTask;

    private void startLogout() {
    	
		// Starts a task only when none exists or the previous one has finished or been cancelled,
		// so repeated taps during a logout are ignored.
		if ((logoutTask == null || logoutTask.getStatus() == AsyncTask.Status.FINISHED || logoutTask.isCancelled()))
	    {
			logoutTask = new LogoutTask();
	    	logoutTask.execute();
	    }
    	}
	
    /**
     * response and errorMessage are written on the background thread by sendLogout and read by
     * handleLogoutResult only after the task completes.
     */
    private class LogoutTask extends AsyncTask<Object, Void, Boolean> {
	    protected String response = "";  
	    protected String errorMessage = "";
	    @Override
	    protected Boolean doInBackground(Object... params) {
	        return sendLogout(params);
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	        handleLogoutResult(result);              
	    	}
	    
	    @Override
	    protected void onPreExecute() {
	        progressDialog = LoadingDialog.showProgress(ActivityUser.this, null, getString(R.string.connecting), true, false);
	    	}
	    
		protected void handleLogoutResult(Boolean succeeded) {
			// The uid is read before clearUserData runs, so that clearFacebookSession is still
			// called for a linked account.
			String facebook_uid = settings.getString("com.valtalio.SmartDots.facebook_uid", null);
			try { progressDialog.dismiss(); } catch (Exception e) {}
			// An empty errorMessage means the request completed. Only "cheating" and "logout_ok"
			// are acted on, and any other response just dismisses the dialog.
			if (errorMessage.equals("")){
				if (response.equals("cheating")){
					clearUserData();
					toggleAds(ActivityUser.this);
		    		finish();
					showToast(getApplicationContext(), getString(R.string.errorYouHaveBeenLoggedOutDataError), false);
				}
				else if (response.equals("logout_ok")){
					if (facebook_uid != null){
						clearFacebookSession();
					}
					clearUserData();
					sendBroadcast(getApplicationContext(), "BROADCAST_SMARTDOTS", "DO_SHOW_STARS_COUNT", "");
					showToast(getApplicationContext(), getString(R.string.logoutSuccessful), false);					
					finish();
				}
			}
			else {
   				// The connection dialog appears once, while connectionDialogShown stays true.
   				// After that, or when a network is present, the error is shown as a toast.
   				if (!isNetworkAvailable() && !connectionDialogShown){
   					connectionDialogShown = true;
   					showConnectionFailedDialog();
   				}
   				else
   					showToast(getApplicationContext(), errorMessage, false);
			}
		}
		/**
		 * Posts the name, its encryptText hash and the stored stars, won, lost and posted-rank
		 * counters to the user_logout endpoint. Timeouts are parsed from string resources.
		 * BasicResponseHandler throws on a non-2xx status, and that lands in the IOException
		 * branch.
		 */
		protected Boolean sendLogout(Object... params) {
			Boolean succeeded = false;        	
	        try
	        {
	            Vector<NameValuePair> vars = new Vector<NameValuePair>();
	            vars.add(new BasicNameValuePair("username", username));
	            vars.add(new BasicNameValuePair("hash", encryptText(username)));
	            vars.add(new BasicNameValuePair("stars_count", String.valueOf(settings.getInt("com.valtalio.SmartDots.stars", 0))));
	            vars.add(new BasicNameValuePair("won", String.valueOf(settings.getInt("com.valtalio.SmartDots.won", 0))));
	            vars.add(new BasicNameValuePair("lost", String.valueOf(settings.getInt("com.valtalio.SmartDots.lost", 0))));
				vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(settings.getInt("com.valtalio.SmartDots.facebook_posted_rank", 0))));
	            String url = getResources().getString(R.string.server_url) + "user_logout";
	    		HttpPost request = new HttpPost(url);
	    		request.setEntity(new UrlEncodedFormEntity(vars));
	    		String authorizationString = "Basic " + Base64.encodeToString(("API_USER:API_PASSWORD").getBytes(), Base64.NO_WRAP);
	    		request.setHeader("Authorization", authorizationString);
	    		HttpParams httpParameters = new BasicHttpParams();
	    		HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
	    		HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
	    		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		        HttpRequestHelper.configureClient(client, request);
	    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        response = client.execute(request, responseHandler);
	        	if (response != null)
	        	{
		        	succeeded = true;
	        	}
	        	else
	        		errorMessage = getResources().getString(R.string.errorConnectionProblem);     			        	
	        }
	        catch (IOException e)
	        {
	            errorMessage = getResources().getString(R.string.errorUnableToConnect); 
	        }
	        catch (Exception e)
	        {	        	
	        }
			return succeeded;    		
	    }	
   }
	
   	private void clearFacebookSession() {
   		// facebookLogout is set before publishing, and publish runs only when the manager reports
   		// an active login.
   		facebookLogout = true;
   		Intent data = setupFacebookIntent();
   		if(facebookManager.isLoggedIn()) {
   			facebookManager.publish(data);
   		}
   		}

	private void startUsernameChange() {
		// Uses the same guard as logout, so a second save while a change is still running is
		// ignored.
		if (changeUsernameTask == null || changeUsernameTask.getStatus() == AsyncTask.Status.FINISHED || changeUsernameTask.isCancelled())
	    {
			changeUsernameTask = new ChangeUsernameTask();
	    	changeUsernameTask.execute();
	    }
	}
	
	ChangeUsernameTask changeUsernameTask;
	private class ChangeUsernameTask extends AsyncTask<Object, Void, Boolean> {
	    protected String response = "";  
	    protected String errorMessage = "";
	    @Override
	    protected Boolean doInBackground(Object... params) {
	        return sendUsernameChange(params);
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	        handleUsernameChangeResult(result);              
	    	}
	    
	    @Override
	    protected void onPreExecute() {
	        // Unlike the other tasks, this one reuses a dialog that is already showing, and a
	        // failure to show one is ignored.
	        if (progressDialog == null || !progressDialog.isShowing())
	        	try {
	        		progressDialog = LoadingDialog.showProgress(ActivityUser.this, null, getString(R.string.connecting), true, false);
	        	}
	        	catch (Exception e) {}
			}
	    
		/**
		 * The handler reads the server's reply strings. "blacklisted" and "username_taken" only
		 * show a toast. "username_ok" commits the new name, and any other reply just dismisses the
		 * dialog.
		 */
		protected void handleUsernameChangeResult(Boolean succeeded) {
			try { progressDialog.dismiss(); } catch (Exception e) {}
			if (errorMessage.equals("")){				
				if (response.equals("blacklisted")){
					showToast(getApplicationContext(), getString(R.string.errorYourPhoneIsBlacklisted), false);
				}
				else if (response.equals("username_taken")){
					showToast(getApplicationContext(), getString(R.string.errorUsernameTaken), false);
				}
				else if (response.equals("username_ok")){
					// These values are read before setSecretKey switches to the new name and
					// written back after it. The key switch must stay between these reads and the
					// writes below.
					String facebook_uid = settings.getString("com.valtalio.SmartDots.facebook_uid", null);
					int stars = settings.getInt("com.valtalio.SmartDots.stars", 0);
					int won = settings.getInt("com.valtalio.SmartDots.won", 0);
					int lost = settings.getInt("com.valtalio.SmartDots.lost", 0);
					int facebook_posted_rank = settings.getInt("com.valtalio.SmartDots.facebook_posted_rank", 0);
					boolean ads_removed = settings.getBoolean("com.valtalio.SmartDots.ads_removed", false);

					settings.setString("com.valtalio.SmartDots.username", newUsername);
					username = settings.getString("com.valtalio.SmartDots.username", "");					
					settings.setSecretKey(newUsername);
					settings.setString("com.valtalio.SmartDots.facebook_uid", facebook_uid);
					settings.setInt("com.valtalio.SmartDots.stars", stars);
					settings.setInt("com.valtalio.SmartDots.won", won);
					settings.setInt("com.valtalio.SmartDots.lost", lost);
					settings.setInt("com.valtalio.SmartDots.facebook_posted_rank", facebook_posted_rank);
					settings.setBoolean("com.valtalio.SmartDots.ads_removed", ads_removed);
					sendBroadcast(getApplicationContext(), "BROADCAST_SMARTDOTS", "DO_SHOW_STARS_COUNT", "");
					showToast(getApplicationContext(), getString(R.string.changeUsernameSuccessful), false);
					// The score is submitted only after the stored name and key have changed, so
					// the submission uses the new name.
					submitScore();
				}
			}
			else {
   				if (!isNetworkAvailable() && !connectionDialogShown){
   					connectionDialogShown = true;
   					showConnectionFailedDialog();
   				}
   				else
   					showToast(getApplicationContext(), errorMessage, false);
			}
		}
		/**
		 * Sends the old and new names, each with its own encryptText hash, to the change_username
		 * endpoint. Errors are mapped the same way as in sendLogout.
		 */
		protected Boolean sendUsernameChange(Object... params) {
			Boolean succeeded = false;        	
	        try
	        {
	            Vector<NameValuePair> vars = new Vector<NameValuePair>();
	            vars.add(new BasicNameValuePair("old_username", username));
	            vars.add(new BasicNameValuePair("new_username", newUsername));
	            vars.add(new BasicNameValuePair("old_hash", encryptText(username)));
	            vars.add(new BasicNameValuePair("new_hash", encryptText(newUsername)));
	            String url = getResources().getString(R.string.server_url) + "change_username";
	    		HttpPost request = new HttpPost(url);
	    		request.setEntity(new UrlEncodedFormEntity(vars));
	    		String authorizationString = "Basic " + Base64.encodeToString(("API_USER:API_PASSWORD").getBytes(), Base64.NO_WRAP);
	    		request.setHeader("Authorization", authorizationString);
	    		HttpParams httpParameters = new BasicHttpParams();
	    		HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
	    		HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
	    		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		        HttpRequestHelper.configureClient(client, request);
	    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        response = client.execute(request, responseHandler);
	        	if (response != null)
	        	{
		        	succeeded = true;
	        	}
	        	else
	        		errorMessage = getResources().getString(R.string.errorConnectionProblem);        	        	
	        }
	        catch (IOException e)
	        {
	            errorMessage = getResources().getString(R.string.errorUnableToConnect); 
	        }
	        catch (Exception e)
	        {	        	
	        }
			return succeeded;    			
	    }	
   }	
    	
   	private void startLogin() {
		// Uses the same guard as the other tasks, so a second session callback during a login does
		// not start a parallel request.
		if (loginTask == null || loginTask.getStatus() == AsyncTask.Status.FINISHED || loginTask.isCancelled())
	    {
			loginTask = new LoginTask();
	    	loginTask.execute();
	    } 
    	}
	
   	 	LoginTask loginTask;
   	 	
	private class LoginTask extends AsyncTask<Object, Void, Boolean> {
		protected String response = "";  
	    protected String errorMessage = "";
		@Override
		protected Boolean doInBackground(Object... params) {
			return performLogin(params);
		    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	        handleLoginResult(result);              
	    	}
	    
	    @Override
	    protected void onPreExecute() {
	        progressDialog = LoadingDialog.showProgress(ActivityUser.this, null, getString(R.string.connecting), true, false);
	    	}
		
		protected void handleLoginResult(Boolean succeeded) {
			try { progressDialog.dismiss(); } catch (Exception e) {}
			// The three rejection replies unlink Facebook locally, null the uid and rebuild the
			// view, so the Facebook button shows again.
			if (errorMessage.equals("")) {
				if (response.equals("wrong_username")){
					showToast(getApplicationContext(), getString(R.string.errorWrongUsername), false);
					clearFacebookSession();
					facebookUid = null;
		    		checkLogin();
				}
				else if (response.equals("blacklisted")){
					showToast(getApplicationContext(), getString(R.string.errorYourPhoneIsBlacklisted), false);
					clearFacebookSession();
					facebookUid = null;
		    		checkLogin();
				}
				else if (response.equals("another_account_connected")){
					showToast(getApplicationContext(), getString(R.string.errorAnotherAccountFacebookConnected), false);
					clearFacebookSession();
					facebookUid = null;
		    		checkLogin();
				}
				else {
					try {						
						// Any other reply is treated as a JSON array whose first object holds the
						// account. org.json returns the text "null" for a JSON null, which is why
						// FACEBOOK_UID is compared with that string.
						JSONArray jsonArray = new JSONArray(response);
						JSONObject userJson = (JSONObject) jsonArray.get(0);
						username = userJson.getString("USERNAME");
						settings.setString("com.valtalio.SmartDots.username", username);
						settings.setSecretKey(username);
						if (!userJson.getString("FACEBOOK_UID").equals("null")){
							settings.setString("com.valtalio.SmartDots.facebook_uid", userJson.getString("FACEBOOK_UID"));
							if (userJson.getString("NEW_FACEBOOK_USER").equals("1"))
								onFacebookStatusPosted(getString(R.string.facebookStatusNew));
						}
						settings.setInt("com.valtalio.SmartDots.stars", Integer.parseInt(userJson.getString("STARS_COUNT")));
						settings.setInt("com.valtalio.SmartDots.won", Integer.parseInt((userJson.getString("WON"))));
						settings.setInt("com.valtalio.SmartDots.lost", Integer.parseInt((userJson.getString("LOST"))));
						settings.setInt("com.valtalio.SmartDots.facebook_posted_rank", Integer.parseInt((userJson.getString("FACEBOOK_POSTED_RANK"))));
						preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_stars", Integer.parseInt((userJson.getString("GAME_STARS")))).apply();
						preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_rules", Integer.parseInt((userJson.getString("GAME_RULES")))).apply();
						int userPosition = Integer.parseInt((userJson.getString("POSITION")));
						preferences.edit().putInt("com.valtalio.SmartDots.position", userPosition).apply();
						}
					catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
					}
					// Success depends only on the name. If parsing failed before USERNAME while no
					// name was stored, nothing is shown and the screen stays open.
					if (!username.equals("")){
						sendBroadcast(getApplicationContext(), "BROADCAST_SMARTDOTS", "DO_SHOW_STARS_COUNT", "");
						showToast(getApplicationContext(), getString(R.string.loginSuccessful), false);					
			    		finish();
						if (multiplayerFlag)
							startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
						else if (paymentsPending)
							startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
						submitScore();
					}
				}
			}
			else {
		   			if (!isNetworkAvailable() && !connectionDialogShown){
		   				connectionDialogShown = true;
		   				showConnectionFailedDialog();
		   			}
		   			else
		   				showToast(getApplicationContext(), errorMessage, false);
			}
		}
		/**
		 * Sends the device id and SIM country from TelephonyManager, the stored name only when
		 * non-empty, the Facebook uid with its encryptText hash, the first name, and app, screen
		 * and device details to user_login.
		 */
		protected Boolean performLogin(Object... params) {
			Boolean succeeded = false;        	
	        try
	        {
	            Vector<NameValuePair> vars = new Vector<NameValuePair>();		            		            	
		        TelephonyManager telManager = (TelephonyManager)ActivityUser.this.getSystemService(Context.TELEPHONY_SERVICE);				
	    		String imei = telManager.getDeviceId();
	    		vars.add(new BasicNameValuePair("imei", imei));
	            if (!username.equals("")){
		    		vars.add(new BasicNameValuePair("username", username));
	            }
		    	vars.add(new BasicNameValuePair("hash", encryptText(facebookUid)));    		    	
	    		vars.add(new BasicNameValuePair("facebook_uid", facebookUid));
	    		vars.add(new BasicNameValuePair("facebook_firstname", facebookName));
				String country_iso = telManager.getSimCountryIso();
	    		vars.add(new BasicNameValuePair("country_iso", country_iso));
				vars.add(new BasicNameValuePair("version_code", String.valueOf(MyApp.getVersionCode())));
				vars.add(new BasicNameValuePair("screen", screenWidth + "x" + screenHeight));
				vars.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
				vars.add(new BasicNameValuePair("model", Build.MANUFACTURER + " " + Build.MODEL));  
		    	String url = getResources().getString(R.string.server_url) + "user_login";
	    		HttpPost request = new HttpPost(url);
	    		request.setEntity(new UrlEncodedFormEntity(vars));	    		
	    		String authorizationString = "Basic " + Base64.encodeToString(("API_USER:API_PASSWORD").getBytes(), Base64.NO_WRAP);
	    		request.setHeader("Authorization", authorizationString);
	    		HttpParams httpParameters = new BasicHttpParams();
	    		HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
	    		HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
	    		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		        HttpRequestHelper.configureClient(client, request);
	    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		        response = client.execute(request, responseHandler);
	        	if (response != null)
	        	{
		        	succeeded = true;
	        	}
	        	else
	        		errorMessage = getResources().getString(R.string.errorConnectionProblem);     			        	
	        }
	        catch (IOException e)
	        {
	            errorMessage = getResources().getString(R.string.errorUnableToConnect); 
	        }
	        catch (Exception e)
	        {	        	
	            // Here, unlike logout and rename, any other exception also sets an error message,
	            // so the handler reports it instead of staying silent.
	            errorMessage = getResources().getString(R.string.errorUnableToConnect);
	        }
			return succeeded;    			
			}
	}
    		
	public void startFacebookLogin() {
		// Setting facebookLoggedIn tells handleSessionResult that this session callback should go
		// on to the server login.
		facebookLoggedIn = true;
		Intent data = setupFacebookIntent();
		if(facebookManager.isLoggedIn()) {
			facebookManager.publish(data);
		}
		else {
			facebookManager.a();
		}		
	}
	
	private class FacebookSessionTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			return restoreFacebookSession(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleSessionResult(result);
		}

		protected void handleSessionResult(Boolean succeeded) {
			if (succeeded && !facebookError) {
				if (facebookLoggedIn) {
					// The flag is cleared before login so that one session callback starts at most
					// one LoginTask. Login also needs a non-empty facebookUid.
					facebookLoggedIn = false;					
					if (facebookUid != null && !facebookUid.equals("")) {
						startLogin();
					}						
				}
			}
			else if (facebookError){
				showToast(getApplicationContext(), getString(R.string.errorLoginCanceled), false);
			}
		}

		protected Boolean restoreFacebookSession(Object... params) {
			handleFacebookSession(facebookSession);			
			return true;
		}
	}
	Runnable facebookRunnable = new Runnable() {
		public void run() {		
			// The same finished-or-cancelled guard keeps several quick session callbacks from
			// starting overlapping session tasks.
			if (sessionTask == null || sessionTask.getStatus() == AsyncTask.Status.FINISHED || sessionTask.isCancelled())
		    {
				sessionTask = new FacebookSessionTask();		    	
				sessionTask.execute();
		    }
		}
	};

	@Override
	public void a(com.a.a.a.d.c session) {
		facebookSession = session;
		handler.post(facebookRunnable);
	}

	@Override
	public void a() {
		logDebug("logoutSuccess");		
	}

	@Override
	public void b() {
		logDebug("loginFail");
	}
}
