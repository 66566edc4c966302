/*
 * Shows the star leaderboard. It first fills a list from a cached server response or, with no
 * username, from an offline list that places the user among the rank thresholds, then adds pages
 * from the server as the user scrolls to the footer. checkLogin rebuilds the list, the tap and
 * scroll listeners and the footer, and runs again when the username or update-scores preference
 * changes or the submit button is pressed. ScoresLoadTask appends pages using offset and
 * lastResponse, while PlayerInfoTask fetches one tapped player and opens ActivityScoresPlayerInfo
 * with that entry. A new task of either type starts only after the previous one has finished or
 * been cancelled.
 */
package com.valtalio.SmartDots;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.libraries.LoadingDialog;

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

public class ActivityScores extends BaseActivity implements OnClickListener {

	/**
	 * Set in onDestroy and checked by PlayerInfoTask, so a result that arrives after the activity
	 * is gone touches no views and starts no activity.
	 */
	private boolean destroyed = false;
	ScoresLoadTask scoresTask;
	private PlayerInfoTask playerInfoTask;
	private TextView footerText;
	private ListView scoresList;
	protected String selectedUsername;
	/**
	 * Rebuilt on every loadLocalScores call so it carries the current star count.
	 */
	public String defaultScoresJson;

	protected OnSharedPreferenceChangeListener usernameListener;

	public ArrayList<PlayerInfo> scores = null;
	public ScoresAdapter scoresAdapter;
	/**
	 * Rows asked for per server page; with 30, the second request starts at row 30.
	 */
	int pageSize = 30;
	/**
	 * Index of the first row to fetch; the scroll listener sets it to the current row count just
	 * before loadMoreScores.
	 */
	int offset = 0;
	private View footerView;

	/**
	 * Body of the last page load: "" before any load or after the submit button resets it, and
	 * "null" once the server reports no more rows, which stops paging and hides the footer.
	 */
	private String lastResponse = "";

  protected OnSharedPreferenceChangeListener scoresListener;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The score layout is inflated into the shared main layout's inner container rather than
		// set as the content view.
		LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
		this.getLayoutInflater().inflate(R.layout.scores, inside);
		showProgress = true;
    updateScores = preferences.getBoolean("com.valtalio.SmartDots.update_scores", false);

		setupBuyButton(true);
		toggleAds(this);
		Button updateScoresButton = (Button) findViewById(R.id.ButtonSubmitScores);
		updateScoresButton.setOnClickListener(this);
		
		statusText = (TextView) findViewById(R.id.userScorePosition);
		scoresList = (ListView) findViewById(R.id.ScoresList);

		// The list and adapter must exist before checkLogin, which clears the list and attaches
		// the adapter.
		scores = new ArrayList<PlayerInfo>();
		scoresAdapter = new ScoresAdapter(this, R.layout.scores_player_row, scores);

		footerView = this.getLayoutInflater().inflate(R.layout.list_footer, null, false);
		footerText = (TextView) footerView.findViewById(R.id.listFooter);

		checkLogin();

		// On a username change, reloads the name, sets it as the settings key when non-empty, and
		// rebuilds the list; any exception is swallowed, leaving the list as it was.
		usernameListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
          if (key.equals("com.valtalio.SmartDots.username")) {
          	try {
							username = settings.getString("com.valtalio.SmartDots.username", "");
							if(!username.equals("")){
								settings.setSecretKey(username);
							}
							checkLogin();
						} catch (Exception e) {
						}	
          }
      }
    };

    // Rebuilds the list when the update-scores flag changes.
    scoresListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
          if (key.equals("com.valtalio.SmartDots.update_scores")) {
            checkLogin();
          }
      }
    };

		preferences.registerOnSharedPreferenceChangeListener(usernameListener);
		preferences.registerOnSharedPreferenceChangeListener(scoresListener);

    // Submits the stored score on open only when a user is signed in and a network is available.
    if(!username.equals("") && isNetworkAvailable()){
      submittingScore = true;
      submitScore();
    }
	}



	/**
	 * Resets the list to its local state and sets listeners to match the login: signed-out users
	 * get the offline list with no paging and taps that do nothing.
	 */
	private void checkLogin() {
		
		scores.clear();
		scoresList.removeFooterView(footerView);
		// Cancels a page load still in flight so its rows are not appended to the freshly rebuilt
		// list.
		if (scoresTask != null) scoresTask.cancel(true);
		loadLocalScores();
      
      scoresList.setOnItemClickListener(new OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	  // Taps are ignored when no one is signed in; the adapter position is stored
            	  // 1-based, and a stale position that has no row is caught and dropped.
            	  if(!username.equals("")){
            	  	try {
            	  		selectedPosition = position+1;
            	  			selectedUsername = scores.get(position).username;
            	  			// Posted through the handler so onDestroy or a dialog cancel can
            	  			// remove it before it runs.
            	  			handler.post(playerInfoLauncher);
            	  	} catch (Exception e) {
								}
            	  }
              }
      });

      if(!username.equals("")){
		   	// The footer is added before setAdapter at the end of this method, an order that older
		   	// ListView versions require.
		   	if(!lastResponse.equals("null")){
					scoresList.addFooterView(footerView);
		   	}
		    scoresList.setOnScrollListener(new OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
	
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// totalItemCount includes the footer row, so with 30 rows plus the footer,
						// a first visible index of 22 and 9 visible rows gives 31, which triggers
						// a load from offset 30; lastInScreen > 0 skips the empty list before
						// layout.
						int lastInScreen = firstVisibleItem + visibleItemCount;
					  boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
	
					  // Load the next page once the end of the list is visible
					  if(lastInScreen > 0 && lastInScreen == totalItemCount && loadMore) {
					  	// offset is the number of score rows shown: the next page starts there.
					  	offset = scores.size();
					  	if(!lastResponse.equals("null")) {
								loadMoreScores();
							} else {
								// Once the server has answered "null", the listener removes itself
								// so further scrolling sends no requests.
								scoresList.setOnScrollListener(null);
							}
					  }
					}
				});
      } else {
      	scoresList.setOnScrollListener(null);
      }
  		scoresList.setAdapter(scoresAdapter);
	}
	
	/**
	 * Fills the list without a network call: the first JSON entry is the user's own record, used
	 * for the status text and stored position, and the later entries become rows.
	 */
	private void loadLocalScores() {
		scores.clear();
		int userStars = settings.getInt("com.valtalio.SmartDots.stars", 0);
		// Offline list: the user followed by the rank thresholds
		defaultScoresJson = "[{'USERNAME':'"+ getString(R.string.you) +"','STARS_COUNT':'"+userStars+"','POSITION':'-1'},{'USERNAME':'"+getString(R.string.rank5)+"','STARS_COUNT':'"+rankStars[5]+"','POSITION':'-1'},{'USERNAME':'"+getString(R.string.rank4)+"','STARS_COUNT':'"+rankStars[4]+"','POSITION':'-1'},{'USERNAME':'"+getString(R.string.rank3)+"','STARS_COUNT':'"+rankStars[3]+"','POSITION':'-1'},{'USERNAME':'"+getString(R.string.rank2)+"','STARS_COUNT':'"+rankStars[2]+"','POSITION':'-1'},{'USERNAME':'"+getString(R.string.rank1)+"','STARS_COUNT':'"+rankStars[1]+"','POSITION':'-1'},{'USERNAME':'"+getString(R.string.rank0)+"','STARS_COUNT':'"+rankStars[0]+"','POSITION':'-1'}]";
		String responseBody = defaultScoresJson;
		
		// Signed-in users see the cached server list instead; if nothing is cached, the empty
		// string fails to parse and the list stays empty.
		if(!username.equals(""))
      responseBody = preferences.getString("com.valtalio.SmartDots.high_scores", ""); 
    try {
      JSONArray jsonArray = new JSONArray(responseBody);
      PlayerInfo firstPlayer = new PlayerInfo((JSONObject) jsonArray.get(0));

      playerPosition = Integer.parseInt(firstPlayer.position);
      statusText.setText(playerPosition + " " + getString(R.string.of) + " " +  firstPlayer.total);
      
			// A position of -1 (the offline list) is stored as 0.
			if(playerPosition == -1){
			  preferences.edit().putInt("com.valtalio.SmartDots.position",0).apply();									
			} else{
			  preferences.edit().putInt("com.valtalio.SmartDots.position",playerPosition).apply();
			}   

      for (int i = 1; i < jsonArray.length(); i++) {
      	PlayerInfo player = new PlayerInfo((JSONObject) jsonArray.get(i));
				// Only the offline list has position -1: the user is inserted once, before the
				// first rank whose threshold the user's stars meet or pass. With hypothetical
				// thresholds 500, 300 and 100 at indexes 1 to 3 and 120 stars, the user goes in
				// before the 100 entry and playerPosition becomes 3; below every threshold the
				// user is never listed.
				if(playerPosition == -1 && userStars >= Integer.parseInt(player.starsCount)) {
					scores.add(firstPlayer);
					playerPosition=i;
					statusText.setText(String.valueOf(playerPosition));
				}
			  scores.add(player);
      }
    } catch (Exception e) {
		}
		// Runs even when parsing failed, so the cleared list is still redrawn.
		scoresAdapter.notifyDataSetChanged();
	}

	@Override	
  protected void onResume() {
    super.onResume();
    // Reads the username again each time the activity returns to the foreground, so a change made
    // while it was hidden is picked up.
    username = settings.getString("com.valtalio.SmartDots.username", "");
  	if(!username.equals("")){
  		settings.setSecretKey(username);
  	}
		setupBuyButton(true);
  }	
	
  @Override	
  protected void onStart() {
	    super.onStart();
	  	// The command receiver is registered only while the activity is visible and is removed in
	  	// onStop.
	  	LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver((commandReceiver), new IntentFilter("BROADCAST_SMARTDOTS"));
  }
	
  @Override
	protected void onStop() {
	  super.onStop();
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
  }

  @Override 
  protected void onDestroy() {  
      super.onDestroy();
      destroyed = true;
      // Drops a pending tap launch and any running lookup, and unregisters both listeners so they
      // no longer call into this destroyed activity.
      handler.removeCallbacks(playerInfoLauncher);
      if (playerInfoTask != null)
      	playerInfoTask.cancel(true);
      preferences.unregisterOnSharedPreferenceChangeListener(usernameListener);
      preferences.unregisterOnSharedPreferenceChangeListener(scoresListener);
  }

  Runnable playerInfoLauncher = new Runnable() {
		@Override
		public void run() {
			// Repeated taps while a lookup is still running are dropped instead of starting a
			// second request.
			if(playerInfoTask == null || playerInfoTask.getStatus() == AsyncTask.Status.FINISHED || playerInfoTask.isCancelled()){
				playerInfoTask = new PlayerInfoTask();
				playerInfoTask.execute();
			}
		}
  };
	
	@Override
	public void onClick(View v) {
		if (preferences.getBoolean("com.valtalio.SmartDots.sound", true)){
			playSound(1);
		}
		switch (v.getId()) {
			case R.id.ButtonSubmitScores:
				// With no username, the button opens the profile screen; otherwise lastResponse is
				// cleared so paging and the footer come back, the list is rebuilt, and the score
				// is submitted.
				if(username.equals("")){
				  openUserProfile(true);
				} else {
				  lastResponse = "";
				  checkLogin();
				  submitScore();
				  // The offline dialog is shown once per connectionDialogShown flag, not on every
				  // press.
				  if(!isNetworkAvailable() && !connectionDialogShown){
				  	connectionDialogShown = true;
				  	showConnectionFailedDialog();
				  }
				}
				break;
		}
	}

	private class PlayerInfoTask extends AsyncTask {
		protected String errorMessage = "";
		protected String response = "";

		@Override
		protected void onPreExecute() {
			// The dialog is cancelable; cancelling it removes a queued launch and cancels this
			// task.
			progressDialog = LoadingDialog.showProgress(ActivityScores.this, null, getResources().getString(R.string.connecting), true, true);
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			  public void onCancel(DialogInterface dialog) {
      		handler.removeCallbacks(playerInfoLauncher);
          if (playerInfoTask != null)
          	playerInfoTask.cancel(true);
			  }
			});
		}

		@Override
		protected Object doInBackground(Object... parameters) {
			// execute in background
			return fetchPlayerInfo(parameters);
		}

		/**
		 * Posts the signed-in user, its hash and the tapped username to the player-info endpoint,
		 * with both timeouts read from string resources in milliseconds. BasicResponseHandler
		 * throws for status codes of 300 and above, which lands in the IOException branch; other
		 * exceptions leave errorMessage empty.
		 */
		protected Boolean fetchPlayerInfo(Object... parameters) {
			Boolean succeeded = false;
	    try {

    	  Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("username", username));
				vars.add(new BasicNameValuePair("hash",encryptText(username) ));
				vars.add(new BasicNameValuePair("to_username", selectedUsername));

				String url = getResources().getString(R.string.server_url)+"get_scores_player_info";
        HttpPost request = new HttpPost(url);
        request.setEntity( new UrlEncodedFormEntity(vars) );

    	  String authorizationString = "Basic "
    	         + Base64.encodeToString("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".getBytes(), Base64.NO_WRAP);
    	  request.setHeader("Authorization", authorizationString);

        HttpParams httpParams = new BasicHttpParams();
        //Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParams, Integer.parseInt(getString(R.string.connectionTimeout)));

        //Set the default socket timeout (SO_TIMEOUT)
        HttpConnectionParams.setSoTimeout(httpParams, Integer.parseInt(getString(R.string.waitForDataTimeout)));

        DefaultHttpClient client = new DefaultHttpClient(httpParams);

        HttpRequestHelper.configureClient(client, request);

        // Create a response handler
        ResponseHandler<String> responseHandler = new BasicResponseHandler();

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

		@Override
		protected void onPostExecute(Object result) {
			// update the UI
			showPlayerInfo((Boolean)result);
		}

		protected void showPlayerInfo(Boolean result) {
	    // A task that finishes after onDestroy returns here, before the dialog or views are
	    // touched.
	    if (response == null && errorMessage.equals("") || destroyed) return; 
	    progressDialog.dismiss();
      if (errorMessage.equals("")){
		    try {
		      JSONArray jsonArray = new JSONArray(response);
					// The profile opens only when the first entry matches the username currently
					// selected, so an answer for an earlier tap is ignored.
					if(selectedUsername.equals(((JSONObject) jsonArray.get(0)).getString("USERNAME"))) {
						Intent activityPlayerScoreIntent = new Intent(getApplicationContext(), ActivityScoresPlayerInfo.class);
						// The entry is passed as JSON text under the key that
						// ActivityScoresPlayerInfo reads.
						activityPlayerScoreIntent.putExtra("MULTIPLAYER_INVITE_USER_JSON", jsonArray.get(0).toString());
						startActivity(activityPlayerScoreIntent);
					}
				} catch (Exception e) {
					logDebug("e: " + e);
				}
      } else {
      	// Without a network, the dialog shows only while connectionDialogShown is unset; every
      	// other failure becomes a toast.
      	if(!isNetworkAvailable() && !connectionDialogShown){
				  connectionDialogShown = true;
				  showConnectionFailedDialog();
				} else {
	      	showToast(getApplicationContext(), errorMessage, false);
				}
      }
		}
	}
	
	/**
	 * Starts a page load unless one is already running; always returns true.
	 */
	protected boolean loadMoreScores() {

	  if(scoresTask == null || scoresTask.getStatus() == AsyncTask.Status.FINISHED || scoresTask.isCancelled()){
			scoresTask = new ScoresLoadTask();
		  scoresTask.execute();	
	  }
		return true;
	}

	
	private class ScoresLoadTask extends AsyncTask {
		protected String errorMessage = "";
		protected String response = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The footer shows a loading message while the request is in flight.
			footerText.setText(R.string.loading);
		}

		@Override
		protected Object doInBackground(Object... parameters) {
			// execute in background
			return fetchScores(parameters);
		}

		/**
		 * Requests pageSize rows from offset for the signed-in user. offset is read on the
		 * background thread, after the scroll listener has set it.
		 */
		protected Boolean fetchScores(Object... parameters) {
			Boolean succeeded = false;
	    try {

	    	Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("limit_from", String.valueOf(offset)));
				vars.add(new BasicNameValuePair("quantity", String.valueOf(pageSize)));
				vars.add(new BasicNameValuePair("username", username));
				vars.add(new BasicNameValuePair("hash",encryptText(username) ));

				String url = getResources().getString(R.string.server_url)+"load_more_scores";
      	HttpPost request = new HttpPost(url);
      	request.setEntity( new UrlEncodedFormEntity(vars) );

    	  String authorizationString = "Basic "
    	    	+ Base64.encodeToString("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".getBytes(), Base64.NO_WRAP);
    	  request.setHeader("Authorization", authorizationString);
        HttpParams httpParams = new BasicHttpParams();
        //Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParams, Integer.parseInt(getString(R.string.connectionTimeout)));

        //Set the default socket timeout (SO_TIMEOUT)
        HttpConnectionParams.setSoTimeout(httpParams, Integer.parseInt(getString(R.string.waitForDataTimeout)));

        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        HttpRequestHelper.configureClient(client, request);

        // Create a response handler
        ResponseHandler<String> responseHandler = new BasicResponseHandler();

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

		@Override
		protected void onPostExecute(Object result) {
			// update the UI
			showScores((Boolean)result);
		}

		/**
		 * Appends a page on success. A body of "null" fails to parse and adds nothing, but it is
		 * still stored in lastResponse, which ends paging and removes the footer; after any other
		 * page the footer stays. On failure the footer stays and shows the error.
		 */
		protected void showScores(Boolean result) {
        
    	if (errorMessage.equals("")){
	    	try {
					JSONArray jsonArray = new JSONArray(response);
					for (int i = 0 ; i < jsonArray.length(); i++) 
					{  
					  PlayerInfo player = new PlayerInfo((JSONObject) jsonArray.get(i));
					  scores.add(player);
					}  
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	scoresAdapter.notifyDataSetChanged();
				lastResponse = response;
				
				if (lastResponse.equals("null"))
					scoresList.removeFooterView(footerView);										      
	    } else {
	    	footerText.setText(errorMessage);
	    }
		}
	}

	/**
	 * Shares the activity's scores list, so rows added there appear after notifyDataSetChanged.
	 */
	protected class ScoresAdapter extends ArrayAdapter<PlayerInfo> {

		ViewHolder holder;
    private LayoutInflater inflater = null;
    private ArrayList<PlayerInfo> items;

			public ScoresAdapter(Context context, int textViewResourceId, ArrayList<PlayerInfo> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// A new row view is inflated only when none can be recycled; recycled rows bring their
			// cached views through the tag.
			if (v == null) {
        v = inflater.inflate(R.layout.scores_player_row, null);
        holder = new ViewHolder();
		    holder.position = (TextView) v.findViewById(R.id.playerPosition);
		    holder.username = (TextView) v.findViewById(R.id.playerUsername);
		    holder.countryIso = (TextView) v.findViewById(R.id.playerCountryIso);
		    holder.stars = (TextView) v.findViewById(R.id.playerStars);
        v.setTag(holder);
      } else {
        holder = (ViewHolder)v.getTag();
			}

			PlayerInfo player = items.get(position);
			if (player != null) {
							      
		  	// The number shown is the list index plus one, not the server's position field.
		  	holder.position.setText(String.valueOf(position+1)+".");
		  	holder.username.setText(player.username);
		  	// The rank icon is chosen from the star count, which must parse as an integer.
		  	holder.username.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rankSmallIcons[rankForStars(Integer.parseInt(player.starsCount))]), null, null, null);
		  	holder.countryIso.setText(player.countryIso.toUpperCase());
		  	holder.stars.setText(player.starsCount);
			  		  	
			  // The signed-in user's row is red and the others brown. With no stored name the
			  // comparison falls back to the localized "you" text, which matches the user's entry
			  // in the offline list; colours are set on both branches because recycled views keep
			  // their old colour.
			  if (player.username.equals(settings.getString("com.valtalio.SmartDots.username", getText(R.string.you).toString()))){
			    holder.position.setTextColor(getResources().getColor(R.color.red));
			    holder.username.setTextColor(getResources().getColor(R.color.red));
			    holder.countryIso.setTextColor(getResources().getColor(R.color.red));
			    holder.stars.setTextColor(getResources().getColor(R.color.red));
			  } else {
			    holder.position.setTextColor(getResources().getColor(R.color.brown));
			    holder.username.setTextColor(getResources().getColor(R.color.brown));
			    holder.countryIso.setTextColor(getResources().getColor(R.color.brown));
			    holder.stars.setTextColor(getResources().getColor(R.color.brown));
			  }
			}
			return v;
    }

	}

  /**
   * Holds one row's four text views so recycled rows skip the findViewById lookups.
   */
  public static class ViewHolder {		  
		public TextView position;
		public TextView username;
		public TextView countryIso;
		public TextView stars;
  }
}
