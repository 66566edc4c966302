/*
 * Runs the sign-up form: the OK button checks the four inputs in a fixed order and, once all pass,
 * posts them to the server's user_register endpoint on a background task. The click handler copies
 * the inputs into fields, and the task's register method reads those fields off the UI thread.
 * handleResult then runs on the UI thread and turns the server's plain-text reply into a toast. On
 * success it also stores the username, resets the multiplayer preferences, syncs stats and submits
 * the score before closing. startRegistration lets only one request run at a time.
 */
package com.valtalio.SmartDots;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.libraries.LoadingDialog;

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

public class ActivityUserRegistration extends BaseActivity {

	private EditText usernameInput;
	private EditText passwordInput;
	private EditText repeatPasswordInput;
	private EditText emailInput;
	private String newUsername = "";
	private String password = "";
	private String repeatPassword = "";
	private String email = "";
	RegistrationTask registrationTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {		 
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);  
		((TextView)findViewById(R.id.title)).setText(R.string.userRegistrationTitle);
		
		suppressDialog = true;
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		repeatPasswordInput = (EditText) findViewById(R.id.repeatPassword);
		emailInput = (EditText) findViewById(R.id.email);
		Button ButtonRegisterOK = (Button) findViewById(R.id.ButtonRegisterOK);
		ButtonRegisterOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// The values are copied at click time, so the background task sends exactly what
				// was on screen when OK was pressed.
				newUsername = usernameInput.getText().toString();
				password = passwordInput.getText().toString();
				repeatPassword = repeatPasswordInput.getText().toString();
				email = emailInput.getText().toString();

				// Only the first failing check shows a toast. For example, "ab-c" passes the empty
				// check but fails the pattern, so only errorIncorrectUsername appears. The pattern
				// alone would accept an empty name, which is why the empty check runs first.
				if (newUsername.equals("")) {
					showToast(getApplicationContext(), getString(R.string.errorUsernameEmpty), false);
				} else if (!Pattern.matches("[a-zA-Z0-9_]*", newUsername)) {
					showToast(getApplicationContext(), getString(R.string.errorIncorrectUsername), false);
				} else if (newUsername.length() > 15) {
					showToast(getApplicationContext(), getString(R.string.errorUsernameTooLong), false);
				} else if (password.equals("")) {
					showToast(getApplicationContext(), getString(R.string.errorPasswordEmpty), false);
				} else if (!password.equals(repeatPassword)) {
					showToast(getApplicationContext(), getString(R.string.errorPasswordDontMatch), false);
				} else if (email.equals("")) {
					showToast(getApplicationContext(), getString(R.string.errorEmailEmpty), false);
				} else if (!isValidEmail(email)) {
					showToast(getApplicationContext(), getString(R.string.errorIncorrectEmail), false);
				} else {
					startRegistration();
				}
			}
		});

		Button ButtonRegisterCancel = (Button) findViewById(R.id.ButtonRegisterCancel);
		ButtonRegisterCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		LinearLayout popup = (LinearLayout) findViewById(R.id.popup);
		applyTypeface(popup);

	}

	// Starts a new registration request unless one is still running
	private void startRegistration() {

		// An AsyncTask instance can execute only once, so each attempt needs a fresh one. A task
		// that is still pending or running makes repeated taps do nothing.
		if (registrationTask == null || registrationTask.getStatus() == RegistrationTask.Status.FINISHED || registrationTask.isCancelled()) {
			registrationTask = new RegistrationTask();
			registrationTask.execute();
		}
	}
	
	/**
	 * Raw AsyncTask: doInBackground returns a Boolean, and onPostExecute casts it back.
	 */
	private class RegistrationTask extends AsyncTask {
		/**
		 * Both fields are written by register on the background thread and read by handleResult
		 * afterwards. A non-empty errorMessage means the request failed, whatever the response
		 * holds.
		 */
		protected String response = "";
		protected String errorMessage = "";

		protected Boolean doInBackground(Object... params) {
			return register(params);
		}

		protected void onPostExecute(Object result) {
			handleResult((Boolean) result);
		}

		protected void onPreExecute() {
			// progressDialog is shown before the request starts and dismissed first thing in
			// handleResult.
			progressDialog = LoadingDialog.showProgress(ActivityUserRegistration.this, null, getResources().getString(R.string.connecting), true, false);
		}

		protected void handleResult(Boolean result) {
			progressDialog.dismiss();
			if (!errorMessage.equals("")) {
				// The connection-failed dialog appears at most once while connectionDialogShown
				// stays true. Later failures, or failures while a network exists, fall back to a
				// toast.
				if (!isNetworkAvailable() && !connectionDialogShown) {
					connectionDialogShown = true;
					showConnectionFailedDialog();
				} else {
					showToast(getApplicationContext(), errorMessage, false);
				}
			} else {

				// The reply must match one of these strings exactly. Any other text shows nothing
				// and leaves the form open.
				if (response.equals("username_taken")) {
					showToast(getApplicationContext(), getString(R.string.errorUsernameTaken), false);
				} else if (response.equals("email_taken")) {
					showToast(getApplicationContext(), getString(R.string.errorEmailTaken), false);
				} else if (response.equals("blacklisted")) {
					showToast(getApplicationContext(), getString(R.string.errorYourPhoneIsBlacklisted), false);
				} else if (response.equals("registration_ok")) {
					showToast(getApplicationContext(), getString(R.string.registrationSuccessful), false);
					settings.setString("com.valtalio.SmartDots.username", newUsername);
					// The username is read back from settings rather than taken from newUsername.
					username = settings.getString("com.valtalio.SmartDots.username", "");
					syncStats();

					// Stays -1 unless the stored stars are below betStarsOptions[2], in which case
					// it becomes 0. Any exception here is swallowed and leaves -1.
					int multiplayer_game_stars = -1;
					try {
						int stars = settings.getInt("com.valtalio.SmartDots.stars", 0);
						if (stars < betStarsOptions[2]) {
							multiplayer_game_stars = 0;
						}
					} catch (Exception ee) {
						;
					}
					preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_stars", multiplayer_game_stars).apply();

					preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_rules", 4).apply();
					sendBroadcast(getApplicationContext(), "BROADCAST_SMARTDOTS", "DO_SHOW_STARS_COUNT", "");

					submitScore();
					// Without either flag the activity finishes with no result set.
					if (multiplayerFlag || paymentsPending) {
						setResult(Activity.RESULT_OK);
					}
					finish();
				}

			}
		}

		/**
		 * Returns true only when a response body arrived. handleResult, however, decides by
		 * errorMessage and response, not by this value.
		 */
		protected Boolean register(Object... params) {
			Boolean succeeded = false;
			DefaultHttpClient client = null;
			try {
				String url;
				Vector<NameValuePair> vars = new Vector<>();

				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String imei = telManager.getDeviceId();
				vars.add(new BasicNameValuePair("imei", imei));

				vars.add(new BasicNameValuePair("username", newUsername));
				vars.add(new BasicNameValuePair("hash", encryptText(newUsername)));

				// DEFAULT flags wrap long output and end it with a newline, unlike the NO_WRAP
				// encoding used for the header below.
				String password_base64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
				vars.add(new BasicNameValuePair("password", password_base64));
				vars.add(new BasicNameValuePair("email", email));
				String country_iso = telManager.getSimCountryIso();
				vars.add(new BasicNameValuePair("country_iso", country_iso));
				vars.add(new BasicNameValuePair("version_code", String.valueOf(MyApp.getVersionCode())));
				vars.add(new BasicNameValuePair("screen", screenWidth + "x" + screenHeight));
				vars.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
				vars.add(new BasicNameValuePair("model", Build.MANUFACTURER + " " + Build.MODEL));

				// The resource string is joined directly to "user_register", so server_url must
				// already end with a path separator.
				url = getResources().getString(R.string.server_url) + "user_register";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				// NO_WRAP keeps the encoded credentials on one line, as a header value requires.
				String authorizationString = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
				request.setHeader("Authorization", authorizationString);

				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts are in milliseconds, parsed from string resources. A non-numeric
				// value throws and is reported as errorUnableToConnect.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				client = new DefaultHttpClient(httpParameters);

				HttpRequestHelper.configureClient(client, request);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// BasicResponseHandler returns the body for statuses below 300 and throws
				// HttpResponseException, an IOException, otherwise. That exception lands in the
				// errorUnableToConnect branch.
				response = client.execute(request, responseHandler);
				if (response != null) {
					succeeded = true;
				} else {
					errorMessage = getString(R.string.errorConnectionProblem);
				}
			} catch (IOException e) {
				errorMessage = getResources().getString(R.string.errorUnableToConnect);
			} catch (Exception e) {
				errorMessage = getResources().getString(R.string.errorUnableToConnect);
			} finally {
				// The client's connections are released on every path, whether the request
				// succeeded or not.
				if (client != null)
					client.getConnectionManager().shutdown();
			}
			return succeeded;
		}
	}

}
