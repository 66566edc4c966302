/*
 * Shows the invites this player has received as a list and sends the player's answer to the
 * server. Invites arrive as a JSON array string, first from the launching intent and then through
 * a local broadcast while the screen is registered; loadInvites parses that text into PlayerInfo
 * rows and closes the screen when none remain. The row accept button and the reject-all button
 * each set a flag and post inviteTaskStarter, which runs one InviteResponseTask at a time to POST
 * to the server's accept_deny_invite endpoint. After a successful accept, the chosen invite's
 * JSON, rules and stars go back to the caller as the activity result.
 */
package com.valtalio.SmartDots.multiplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalio.SmartDots.BaseActivity;
import com.valtalio.SmartDots.R;
import android.util.Base64;
import com.valtalio.SmartDots.libraries.LoadingDialog;
import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMultiplayerReceivedInvites extends BaseActivity {
	/**
	 * Set only by a row's accept button and never reset here. It decides whether the task sends
	 * from_username, shows the progress dialog and handles the result.
	 */
	private boolean accepting;
	private boolean rejectingAll = false;
	private ArrayList<PlayerInfo> invites = null;
	private ListView invitesList = null;
	private InviteResponseTask inviteTask;
	/**
	 * Raw JSON text of the current list, kept so an accept can take the original JSON object at
	 * the row's position.
	 */
	private String invitesJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Android requires the custom title feature to be requested before content is set;
		// setFeatureInt then puts the title layout in place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer_received_invites);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		((TextView) findViewById(R.id.title)).setText(R.string.receivedInvitesTitle);

		invites = new ArrayList<PlayerInfo>();
		invitesList = (ListView) findViewById(R.id.InvitesList);
		// The adapter starts with the same empty list; loadInvites later swaps in a new list.
		this.receivedInvites = new InviteListAdapter(this, R.layout.multiplayer_invite_row, invites);
		invitesList.setAdapter(this.receivedInvites);

		if (savedInstanceState != null) {
			invitesOpen = savedInstanceState.getBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN");
		}

		// The first invite list comes from the launching intent; later lists come through
		// inviteReceiver.
		if (getIntent().getExtras() != null) {
			invitesJson = getIntent().getExtras().getString("MULTIPLAYER_RECEIVED_INVITES_JSON_INVITES");
			loadInvites(invitesJson);
		}

		Button rejectAllButton = (Button) findViewById(R.id.ButtonRejectAll);
		rejectAllButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The task start is posted and the screen closes at once. The task sends
				// reject_all=1, and with no accept started it skips the dialog and result
				// handling.
				rejectingAll = true;
				handler.post(inviteTaskStarter);
				finish();
			}
		});
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// When the user leaves through the home key or a similar action, the multiplayer session
		// is left as well.
		handler.post(exitMultiplayerRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// register broadcast receiver
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(inviteReceiver, new IntentFilter("BROADCAST_MULTIPLAYER_RECEIVED_INVITES"));
	}

	/**
	 * The receiver is registered in onResume and removed here, so broadcasts replace the list only
	 * between those two calls.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// unregister broadcast receiver
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(inviteReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate when the activity is recreated.
		outState.putBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN", invitesOpen);
	}

	/**
	 * Replaces the list from a JSON array string, where the literal text "null" means no invites.
	 * On a JSONException, rows parsed before the bad element are kept. For example, a two-element
	 * array gives two rows, while "[]" or "null" gives zero rows and finishes the screen.
	 */
	protected void loadInvites(String newInvitesJson) {
		invitesJson = newInvitesJson;
		ArrayList<PlayerInfo> arrayNewInvites = new ArrayList<PlayerInfo>();
		try {
			if (!newInvitesJson.equals("null")) { // if have invites
				JSONArray jsonArray = new JSONArray(newInvitesJson);
				for (int i = 0; i < jsonArray.length(); i++) {
					PlayerInfo invite = new PlayerInfo((JSONObject) jsonArray.get(i));
					arrayNewInvites.add(invite);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		invites = arrayNewInvites;
		// Both references are replaced because getCount and getView read the adapter's own field,
		// not the activity's.
		receivedInvites.invites = arrayNewInvites;
		receivedInvites.notifyDataSetChanged();
		if (invites.size() == 0 || newInvitesJson.equals("null")) {
			finish();
		}
	}

	/**
	 * getCount reads the public invites field, so replacing that field changes what is shown
	 * without touching ArrayAdapter's internal list.
	 */
	public class InviteListAdapter extends ArrayAdapter<PlayerInfo> {
		public ArrayList<PlayerInfo> invites;

		public InviteListAdapter(Context context, int textViewResourceId, ArrayList<PlayerInfo> items) {
			super(context, textViewResourceId, items);
			this.invites = items;
		}
		@Override
		public int getCount() {
			return invites.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			final InviteRowHolder holder;
			// A new row view is inflated only when none is recycled; its child views are cached in
			// a holder stored as the view's tag.
			if (v == null) {
				v = layoutInflater.inflate(R.layout.multiplayer_invite_row, null);
				holder = new InviteRowHolder();
				holder.icon = (ImageView) v.findViewById(R.id.playerPicture);
				holder.username = (TextView) v.findViewById(R.id.playerUsername);
				holder.gameInfo = (TextView) v.findViewById(R.id.playerGame);
				holder.acceptButton = (Button) v.findViewById(R.id.ButtonAcceptInvite);
				v.setTag(holder);
			} else {
				holder = (InviteRowHolder) v.getTag();
			}

			final PlayerInfo invite = invites.get(position);
			if (invite != null) {
				// Picture icon
				if (!invite.facebookUid.equals("")) {
					String picture_url = "https://graph.facebook.com/" + invite.facebookUid + "/picture";
					holder.icon.setTag(picture_url);
					Picasso.with(getContext()).load(picture_url).placeholder(R.drawable.no_picture).into(holder.icon);
				} else {
					holder.icon.setTag("");
					holder.icon.setImageResource(R.drawable.no_picture);
				}
				// Username (country)
				String country_iso_txt = "";
				// For example, "fi" gives " (FI)" after the name, and an empty code adds nothing.
				String country_iso = invite.countryIso.toUpperCase();
				if (!country_iso.equals("")) {
					country_iso_txt = " (" + country_iso + ")";
				}
				holder.username.setText(invite.username + country_iso_txt);
				// starsCount is parsed to an int, and rankForStars maps it to an index into
				// rankSmallIcons; that icon is drawn left of the name.
				holder.username.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rankSmallIcons[rankForStars(Integer.parseInt(invite.starsCount))]), null, null, null);
				// Game info
				holder.gameInfo.setText(getString(R.string.columnGameStars) + ": " + formatGameStars(invite.gameStars, false) + ", " + formatGameRules(invite.gameRules));
				// Accept button
				// The listener is replaced on every bind so a recycled row accepts the invite now
				// at this position.
				holder.acceptButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							accepting = true;
							lastProfilePlayer = invite;
							// The JSON is re-read from invitesJson at the same position, so
							// invitesJson and the adapter list must stay in step, as loadInvites
							// keeps them.
							inviteFromPlayer = new JSONArray(invitesJson).get(position).toString(); // get JSON object from JSON array
							multiplayerGameStars = Integer.parseInt(invite.gameStars);
							multiplayerGameRules = Integer.parseInt(invite.gameRules);
							handler.post(inviteTaskStarter);
						} catch (Exception e) {
							// A parse failure of the JSON, stars or rules shows the refused
							// message with the exception text.
							showToast(getApplicationContext(), getString(R.string.inviteRefused) + " e: " + e, false);
						}
					}
				});
			}
			return v;
		}
	}

	public static class InviteRowHolder {
		public ImageView icon;
		public TextView username;
		public TextView gameInfo;
		public Button acceptButton;
	}

	private class InviteResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadInvites(intent.getStringExtra("BROADCAST_VAR"));
		}
	}

	// BroadcastReceiver object for receiving updated invites
	private BroadcastReceiver inviteReceiver = new InviteResultReceiver();

	/**
	 * Sends the answer in the background, then reports on the UI thread. response and errorMessage
	 * are written in doInBackground and read in onPostExecute.
	 */
	private class InviteResponseTask extends AsyncTask {
		protected String response = "";
		protected String errorMessage = "";

		@Override
		protected Object doInBackground(Object[] params) {
			return sendInviteResponse(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
			// Only an accept shows a cancelable progress dialog; a reject-all runs without one.
			if (accepting) {
				// Show progress dialog
				progressDialog = LoadingDialog.showProgress(ActivityMultiplayerReceivedInvites.this, null, getResources().getString(R.string.connecting), true, true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Dialog cancelled: the accept is dropped with the screen
						inviteTask.cancel(true);
						finish();
					}
				});
			}
		}

		/**
		 * The outcome is judged by errorMessage and response. A response of "invite_refused" shows
		 * a toast, and any other response returns the invite and deducts the game stars; both then
		 * finish. On an error the screen stays open.
		 */
		protected void handleResult(Boolean succeeded) {
			if (accepting) {
				progressDialog.dismiss();
				if (errorMessage.equals("")) {
					if (response.equals("invite_refused")) {
						showToast(getApplicationContext(), getString(R.string.inviteRefused), false);
					} else {
						Intent intent = new Intent();
						intent.putExtra("MULTIPLAYER_FROM_PLAYER_PROFILE", inviteFromPlayer.toString());
						intent.putExtra("MULTIPLAYER_GAME_RULES", multiplayerGameRules);
						intent.putExtra("MULTIPLAYER_GAME_STARS", multiplayerGameStars);
						setResult(RESULT_OK, intent);

						deductStars(multiplayerGameStars);
					}
					finish();
				} else {
					showToast(getApplicationContext(), errorMessage, false);
				}
			}
		}

		/**
		 * to_username is always the local username. from_username is added only for an accept, and
		 * reject_all=1 only for a reject-all.
		 */
		protected Boolean sendInviteResponse(Object... params) {
			Boolean succeeded = false;

			try {
				// HTTP POST
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("to_username", username));
				if (accepting)
					vars.add(new BasicNameValuePair("from_username", lastProfilePlayer.username));
				if (rejectingAll)
					vars.add(new BasicNameValuePair("reject_all", "1"));
				// Connect
				String url = getResources().getString(R.string.server_url) + "accept_deny_invite";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				// Set Http basic authentication
				String authorizationString = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
				request.setHeader("Authorization", authorizationString);
				// Set timeouts
				HttpParams httpParameters = new BasicHttpParams();
				// Connection and read timeouts come from string resources parsed as integers, in
				// milliseconds.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpRequestHelper.configureClient(client, request);
				// Execute request
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// BasicResponseHandler returns the body text and throws HttpResponseException, an
				// IOException, for status 300 or above, so such replies set the unable-to-connect
				// message.
				response = client.execute(request, responseHandler);

				if (response != null) {
					succeeded = true;
				} else {
					errorMessage = getResources().getString(R.string.errorConnectionProblem);
				}
			} catch (IOException e) {
				errorMessage = getResources().getString(R.string.errorUnableToConnect);
			} catch (Exception e) {
			}

			return succeeded;
		}
	}

	Runnable inviteTaskStarter = new Runnable() {
		public void run() {
			// A new task starts only when none exists or the last one finished or was cancelled,
			// so taps during a running request are ignored. A fresh instance is needed because an
			// AsyncTask can run only once.
			if (inviteTask == null || inviteTask.getStatus() == AsyncTask.Status.FINISHED || inviteTask.isCancelled()) {
				inviteTask = new InviteResponseTask();
				inviteTask.execute();
			}
		}
	};
}
