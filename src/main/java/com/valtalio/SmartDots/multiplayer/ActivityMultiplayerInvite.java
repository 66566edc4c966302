/*
 * Lets the user invite one opponent to a multiplayer game, pick a star stake and a rule set, and
 * then wait on a loading dialog until the opponent answers. onCreate reads the opponent from
 * intent extras or saved state and wires the stake buttons, the rules spinner and the invite
 * button. Pressing invite posts pollRunnable, which starts an InviteTask that POSTs to the
 * server's invite_to_play endpoint off the UI thread. The task's result either finishes the
 * activity, shows an error or reposts pollRunnable after retryDelayMs, so only one request runs at
 * a time. The saved inviteSent flag splits the flow into sending the invite and polling for the
 * answer, and it tells the lifecycle methods whether to resume or halt polling.
 */
package com.valtalio.SmartDots.multiplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtalio.SmartDots.BaseActivity;
import com.valtalio.SmartDots.R;
import android.util.Base64;
import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.libraries.LoadingDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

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
import org.json.JSONException;
import org.json.JSONObject;

// An invite sent to one player
public class ActivityMultiplayerInvite extends BaseActivity implements DialogInterface.OnCancelListener, AdapterView.OnItemSelectedListener {
	
	private String toPlayerUsername;
	private String inviteUserJson;
	private LinearLayout gameParamsLayout;
	private Button inviteButton;
	/**
	 * Stake in stars; -1 means no stake was preset, and only then can the stake buttons change it.
	 */
	private int gameStars;
	/**
	 * Spinner position; 4 means no rules chosen, which leaves the spinner enabled and blocks
	 * sending.
	 */
	private int gameRules;
	private int playerStars;
	private TextView gameStarsText;
	private TextView playingNowText;
	/**
	 * Stays false until the server answers "ok" to the first request; while true, requests carry
	 * invite_sent instead of the game parameters.
	 */
	private boolean inviteSent = false;
	/**
	 * Cleared in onDestroy so that a result arriving after the activity is gone is ignored by
	 * handleResult.
	 */
	private boolean isActive = true;
	/**
	 * The running or last request; pollRunnable starts a new one only when this is null, finished
	 * or cancelled.
	 */
	private InviteTask inviteTask;
	
	/**
	 * Wait in milliseconds between one result and the next request.
	 */
	private int retryDelayMs = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.multiplayer_invite);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		((TextView)findViewById(R.id.title)).setText(R.string.inviteTitle);

		Bundle extras = getIntent().getExtras();

		toPlayerUsername = extras.getString("MULTIPLAYER_TO_PLAYER_USERNAME");
		inviteUserJson = extras.getString("MULTIPLAYER_INVITE_USER_JSON");
		multiplayerInviter = extras.getBoolean("MULTIPLAYER_INVITER");

		// Saved state overrides the extras, so a recreated activity keeps its phase and opponent
		// data.
		if(savedInstanceState != null) {
			inviteSent = savedInstanceState.getBoolean("MULTIPLAYER_INVITE_INVITE_SENT");
			multiplayerInviter = savedInstanceState.getBoolean("MULTIPLAYER_INVITER");
			inviteUserJson = savedInstanceState.getString("MULTIPLAYER_INVITE_USER_JSON");
			toPlayerUsername = savedInstanceState.getString("MULTIPLAYER_TO_PLAYER_USERNAME");
		}
		
		// Any parse failure leaves profilePlayer null, and the else branch at the end then
		// finishes the activity.
		try {
			profilePlayer = new PlayerInfo(new JSONObject(inviteUserJson));
		} catch (JSONException e1) {
			profilePlayer = null;
		} catch (Exception e1) {
			profilePlayer = null;
		}

		if(profilePlayer != null) {
			LinearLayout playerProfile = (LinearLayout)findViewById(R.id.playerProfile);
			getLayoutInflater().inflate(R.layout.player_profile, playerProfile);

			gameStarsText = (TextView)findViewById(R.id.gameStars);
			gameParamsLayout = (LinearLayout)findViewById(R.id.gameParams);
			
			playingNowText = (TextView)findViewById(R.id.playingNowText);

			// inviter params
			final ImageButton increaseBet = (ImageButton)findViewById(R.id.increaseBet);
			final ImageButton decreaseBet = (ImageButton)findViewById(R.id.decreaseBet);

			playerStars = settings.getInt("com.valtalio.SmartDots.stars", 0);

			// These fields must hold integer strings; parseInt throws otherwise and nothing here
			// catches it.
			gameStars = Integer.parseInt(profilePlayer.gameStars);
			gameRules = Integer.parseInt(profilePlayer.gameRules);

			// Rules above 4 are clamped to 4
			if(gameRules > 4) {
				gameRules = 4;
			}

			if (gameStars == betStarsOptions[0]) {
				decreaseBet.setEnabled(false);
			}

			if (gameStars == betStarsOptions[betStarsOptions.length - 1]) {
				increaseBet.setEnabled(false);
			}

			// Walks the options up to the preset stake, disabling increase whenever the next
			// option exceeds either player's stars; on a match the stake text is set and the walk
			// stops, while a stake matching nothing, such as -1, checks every option and leaves
			// the text unset.
			for (int i = 0; i < betStarsOptions.length; i++) {
				if (i < betStarsOptions.length - 1) {
					if (betStarsOptions[i + 1] > playerStars || betStarsOptions[i + 1] > Integer.parseInt(profilePlayer.starsCount)) {
						increaseBet.setEnabled(false);
					}
				}

				if (betStarsOptions[i] == gameStars) {
					gameStars = betStarsOptions[i];
					gameStarsText.setText(formatBetStars(gameStars));
					break;
				}
			}

			// No preset stake: let the player choose one
			if(gameStars == -1) {
				increaseBet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						decreaseBet.setEnabled(true);

						// binarySearch needs betStarsOptions sorted ascending; with the starting
						// stake -1 and every option above -1 it returns -1 (insertion point 0), so
						// arrayIndex + 1 selects the first option.
						int arrayIndex = Arrays.binarySearch(betStarsOptions, gameStars);

						// The next option is taken only if both players hold that many stars; if
						// the user lacks them a buy dialog opens, and if only the opponent lacks
						// them the button is disabled.
						if ( playerStars >= betStarsOptions[arrayIndex + 1] && Integer.parseInt(profilePlayer.starsCount) >= betStarsOptions[arrayIndex + 1]) {
							gameStars = betStarsOptions[arrayIndex + 1];
							gameStarsText.setText(formatBetStars(gameStars));
						}
						else if(playerStars < betStarsOptions[arrayIndex + 1]) {
							showBuyStarsDialog(getString(R.string.paymentDialogMessage1));
						}
						else if(Integer.parseInt(profilePlayer.starsCount) < betStarsOptions[arrayIndex + 1]){
							v.setEnabled(false);
						}

						// Once the stake has reached the last option, further increases are
						// disabled.
						if (betStarsOptions.length - 1 == arrayIndex+1) {
							v.setEnabled(false);
						}
					}
				});

				decreaseBet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						increaseBet.setEnabled(true);

						// Scans downward for the largest option below the stake, e.g. options 10,
						// 20, 50 with stake 50 give 20.
						for (int i = betStarsOptions.length - 1; i >= 0; i--) {
							if (betStarsOptions[i] < gameStars) {
								gameStars = betStarsOptions[i];
								gameStarsText.setText(formatBetStars(gameStars));
								break;
							}
						}

						if (betStarsOptions[0] == gameStars) {
							v.setEnabled(false);
						}
					}
				});
			}
			else {
				// A stake preset in the opponent's data cannot be changed.
				decreaseBet.setEnabled(false);
				increaseBet.setEnabled(false);
			}


			Spinner gameRulesSpinner = (Spinner) findViewById(R.id.gameRules);
			gameRulesSpinner.setOnItemSelectedListener(this);
			// A failed selection is ignored and the spinner keeps its default.
			try {
				gameRulesSpinner.setSelection(gameRules);
			}
			catch (Exception e) {
			}

			// allow only preselected game rules
			if(gameRules != 4) {
				gameRulesSpinner.setEnabled(false);
			}

			inviteButton = (Button)findViewById(R.id.ButtonInvite);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Checks run in order: too few stars, then an unset stake, then unset rules;
					// only when all pass does the invite start.
					if(playerStars < gameStars) {
						showToast(getApplicationContext(), getString(R.string.errorNotEnoughStars), false);
					}
					else if(gameStars == -1) {
						showToast(getApplicationContext(), getString(R.string.errorChooseGameStars), false);
					}
					else if(gameRules == 4) {
						showToast(getApplicationContext(), getString(R.string.errorChooseGameRules), false);
					}
					else {
						// Reset so that the first request sends game_stars and game_rules.
						inviteSent = false;

						progressDialog = LoadingDialog.showProgress(ActivityMultiplayerInvite.this, null, getResources().getString(R.string.waitingForOpponent), true, true);
						progressDialog.setOnCancelListener(ActivityMultiplayerInvite.this);

						// start manually the first time, then poll with a delay after each result
						handler.post(pollRunnable);
					}

				}
			});

			// After recreation with an invite already sent, the dialog dismissed in
			// onSaveInstanceState is shown again and polling resumes.
			if(inviteSent) {
				progressDialog = LoadingDialog.showProgress(this, null, getResources().getString(R.string.waitingForOpponent), true, true);
				progressDialog.setOnCancelListener(this);

				handler.post(pollRunnable);
			}

			Button cancelButton = (Button)findViewById(R.id.ButtonInviteCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			showPlayerInfo(profilePlayer);
			
			// When the opponent's accepted field is "1", the game parameters are hidden, inviting
			// is disabled and the playing-now text is shown.
			if(profilePlayer.accepted.equals("1")) {
				gameParamsLayout.setVisibility(View.GONE);
				inviteButton.setEnabled(false);
				playingNowText.setVisibility(View.VISIBLE);
			}
		}
		else {
			finish();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The dialog is dismissed before saving; onCreate shows a new one when inviteSent is
		// restored.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		outState.putBoolean("MULTIPLAYER_INVITE_INVITE_SENT", inviteSent);
		outState.putBoolean("MULTIPLAYER_INVITER", multiplayerInviter);
		outState.putString("MULTIPLAYER_INVITE_USER_JSON", inviteUserJson);
		outState.putString("MULTIPLAYER_TO_PLAYER_USERNAME", toPlayerUsername);

	}

	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Leaving through home or a similar action posts exitMultiplayerRunnable, unless
		// launchingActivity is set.
		if(!launchingActivity) {
			handler.post(exitMultiplayerRunnable);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// onCreate may have posted too; the second run finds a task still running and does
		// nothing.
		if(inviteSent) {
			// poll again what onStop stopped
			handler.post(pollRunnable);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// A cancelled AsyncTask skips onPostExecute, so no further poll is scheduled until onStart
		// posts again.
		if(inviteSent) {
			// stop polling
			handler.removeCallbacks(pollRunnable);
			if(inviteTask != null) {
				inviteTask.cancel(true);
			}
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		isActive = false;
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// The position is stored directly, so position 4 means rules are still unset.
		gameRules = position;
	}
	
    public void onNothingSelected(AdapterView<?> parent) {
    }
	
	public void onCancel(DialogInterface dialog) {
		// stop polling
		handler.removeCallbacks(pollRunnable);
		
		finish();
	}
	
    private class InviteTask extends AsyncTask<Object, Integer, Boolean> {

 		/**
 		 * Holds the raw response body; it stays "" when the request throws.
 		 */
 		protected String responseStatus = "";
 		protected String errorMessage = "";

 		protected Boolean doInBackground(Object... params) {
 			return sendInvite(params);
 		}

 		protected void onPostExecute(Boolean succeeded) {
 			handleResult(succeeded);
 		}

 		protected void handleResult(Boolean succeeded) {
 			// Acts only while the activity is alive; an empty errorMessage means the body is
 			// interpreted.
 			if((responseStatus != null || !errorMessage.equals("")) && isActive) {

 				if(errorMessage.equals("")) {
 					
 					if(responseStatus.equals("player_offline")) {
	            		finish();
	            		showToast(getApplicationContext(), getString(R.string.playerOffline), false);
	            	}
 					else if(responseStatus.equals("already_playing")) {
	            		finish();
	            		showToast(getApplicationContext(), getString(R.string.playerAlreadyPlaying), false);
	            	}
 					// Invite not sent yet: start waiting once the server confirms it
 					else if(!inviteSent) {
 						if(responseStatus.equals("ok")) {
 							inviteSent = true;
 							handler.postDelayed(pollRunnable, retryDelayMs);
 						}
 					}
 					else if(responseStatus.equals("accepted")) {

 						// update game params which inviter has set
 						multiplayerGameStars = gameStars;
 						multiplayerGameRules = gameRules;
 						progressDialog.dismiss();
 						
 						Intent resultIntent = new Intent();
 						resultIntent.putExtra("MULTIPLAYER_TO_PLAYER_USERNAME", toPlayerUsername);
 						resultIntent.putExtra("MULTIPLAYER_INVITE_USER_JSON", inviteUserJson);
 						resultIntent.putExtra("MULTIPLAYER_GAME_RULES", multiplayerGameRules);
 						resultIntent.putExtra("MULTIPLAYER_GAME_STARS", multiplayerGameStars);
 						setResult(RESULT_OK, resultIntent);
 						
 						deductStars(multiplayerGameStars);

 						finish();
 					}
 					else if(responseStatus.equals("denied")) {
 						try {
 							progressDialog.dismiss();
 						} catch(Exception e) {
 						}
 						
 						finish();
 						showToast(getApplicationContext(), getString(R.string.inviteDenied), false);
 					}
 					// Wait till invited player gives an answer
 					else {
 						handler.postDelayed(pollRunnable, retryDelayMs);
 					}

 				}
 				else {
 					// Request errors are shown and retried at the same interval.
 					showToast(getApplicationContext(), errorMessage, false);
 					handler.postDelayed(pollRunnable, retryDelayMs);
 				}
 			}
 		}

 		protected Boolean sendInvite(Object... params) {

 			Boolean succeeded = false;

 			try {
 				Vector<NameValuePair> nameValuePairs = new Vector<NameValuePair>();

 				nameValuePairs.add(new BasicNameValuePair("from_username", username));
 				nameValuePairs.add(new BasicNameValuePair("to_username", toPlayerUsername));

 				// Polling requests send only invite_sent=1, since the parameters went with the
 				// first request.
 				if(inviteSent) {
 					nameValuePairs.add(new BasicNameValuePair("invite_sent", "1"));
 				}
 				else {
 					nameValuePairs.add(new BasicNameValuePair("game_stars", String.valueOf(gameStars)));
 					nameValuePairs.add(new BasicNameValuePair("game_rules", String.valueOf(gameRules)));
 				}

 				String url = getResources().getString(R.string.server_url) + "invite_to_play";
 				HttpPost request = new HttpPost(url);
 				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

 				// NO_WRAP keeps the Base64 text free of line breaks, which would otherwise split
 				// the header value.
 				String authorizationString = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
 				request.setHeader("Authorization", authorizationString);
 				final HttpParams httpParameters = new BasicHttpParams();
 				// Set the timeout in milliseconds until a connection is established.
 				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
 				// Set the default socket timeout (SO_TIMEOUT) in milliseconds which
 				// is the timeout for waiting for data.
 				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));

 				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

 				HttpRequestHelper.configureClient(httpClient, request);
 				ResponseHandler<String> responseHandler = new BasicResponseHandler();
 				// BasicResponseHandler returns the body as a string and throws for HTTP status 300
 				// or above; that exception is an IOException and lands in the catch below.
 				responseStatus = httpClient.execute(request, responseHandler);
 				httpClient.getConnectionManager().shutdown();

 				if(responseStatus != null) {
 					succeeded = true;
 				}
 				else {
 					errorMessage = getResources().getString(R.string.errorConnectionProblem);
 				}
 			}
 			catch(IOException e) {
 				// Only an IOException sets a message; other exceptions leave both strings empty,
 				// so handleResult then reads the empty status.
 				errorMessage = getResources().getString(R.string.errorUnableToConnect);
 			}
 			catch(Exception e) {
 			}

 			return succeeded;
 		}
 	}
 	
 	Runnable pollRunnable = new Runnable() {
 		public void run() {
 			// Guards against overlapping requests when pollRunnable is posted more than once.
 			if(inviteTask == null || inviteTask.getStatus() == AsyncTask.Status.FINISHED || inviteTask.isCancelled()) {
			    inviteTask = new InviteTask();
			    inviteTask.execute();
 			}
		}
	};
}
