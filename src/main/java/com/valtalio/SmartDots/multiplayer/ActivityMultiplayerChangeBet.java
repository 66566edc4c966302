/*
 * Lets the player set a bet in stars and a rules variant, then either save them with a confirm_bet
 * request or look for an opponent by polling invite_all. The +/- buttons step through
 * betStarsOptions, limited by the player's star balance, and the spinner position is the rules
 * code. A search is started by posting findOpponentRunnable on handler, which runs
 * FindOpponentTask unless one is already running. On the UI thread, that task's reply handler
 * reschedules the runnable after retryDelay, closes the screen, or returns the opponent and game
 * data as the activity result 1.5 s after an invite arrives. Cancelling the progress dialog stops
 * the polling and sends a withdrawal request, and both tasks write the chosen bet and rules to
 * preferences.
 */
package com.valtalio.SmartDots.multiplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtalio.SmartDots.BaseActivity;
import com.valtalio.SmartDots.R;
import com.valtalio.SmartDots.libraries.HttpRequestHelper;
import com.valtalio.SmartDots.libraries.LoadingDialog;

import java.io.IOException;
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

public class ActivityMultiplayerChangeBet extends BaseActivity implements OnItemSelectedListener {
    /**
     * Name of the opponent from the last invite reply; it stays null until a reply carries a
     * USERNAME and is then returned as MULTIPLAYER_TO_PLAYER_USERNAME.
     */
    protected String opponentUsername = null;
    protected String opponentInviteUsername = null;
    /**
     * Star balance, read once in onCreate; it caps how far the bet can be raised and is sent with
     * every invite_all request.
     */
    private int userStars;
    private int gameStars;
    private int gameRules;
    /**
     * When true, the next invite_all request carries deleteInvites=1. It is reset to false on
     * every tap of the find button.
     */
    private boolean deleteInvites;
    private FindOpponentTask findOpponentTask;
    private ConfirmBetTask confirmBetTask;
    /**
     * Set once a reply names an opponent; the dialog's cancel listener checks it to decide whether
     * pending invites must still be withdrawn.
     */
    private boolean opponentFound;

    /**
     * Restores the last bet and rules, sets the enabled state of the bet buttons, and wires the
     * find, confirm and cancel buttons. The bet stepping assumes betStarsOptions is sorted in
     * ascending order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature must be requested before setContentView, and setFeatureInt can
        // only set its layout afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multiplayer_change_bet);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
        TextView dialogTitle = (TextView) findViewById(R.id.title);
        dialogTitle.setText(R.string.changeBetTitle);

        final TextView gameStarsView = (TextView) findViewById(R.id.gameStars);
        final ImageButton increaseBet = (ImageButton) findViewById(R.id.increaseBet);
        final ImageButton decreaseBet = (ImageButton) findViewById(R.id.decreaseBet);

        // The star balance comes from settings, while the last bet and rules come from
        // preferences; all three default to 0.
        userStars = settings.getInt("com.valtalio.SmartDots.stars", 0);

        gameStars = preferences.getInt("com.valtalio.SmartDots.multiplayer_game_stars", 0);
        gameRules = preferences.getInt("com.valtalio.SmartDots.multiplayer_game_rules", 0);

        // Decrease starts disabled when the bet is already the lowest option or when the player
        // holds fewer stars than the third option.
        if (gameStars == betStarsOptions[0] || userStars < betStarsOptions[2]) {
            decreaseBet.setEnabled(false);
        }
        if (gameStars == betStarsOptions[betStarsOptions.length - 1]) {
            increaseBet.setEnabled(false);
        }

        // Walks the options up to the stored bet and disables increase if an option reached along
        // the way has an unaffordable next step. For example, with options 0, 10, 50, a balance of
        // 30 and a bet of 10, index 1 sees 50 > 30 and disables increase before matching 10. A
        // stored bet that is not in the list leaves the label as it is.
        for (int i = 0; i < betStarsOptions.length; i++) {
            if (i < betStarsOptions.length - 1) {
                if (betStarsOptions[i + 1] > userStars) {
                    increaseBet.setEnabled(false);
                }
            }
            if (betStarsOptions[i] == gameStars) {
                gameStars = betStarsOptions[i];
                gameStarsView.setText(formatBetStars(gameStars));
                break;
            }
        }

        // Raises the bet to the first option above the current one. At each index it checks the
        // next option against the balance, so the button disables itself once the step after the
        // new bet is unaffordable.
        increaseBet.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                decreaseBet.setEnabled(true);
                for (int i = 0; i < betStarsOptions.length; i++) {
                    if (i < betStarsOptions.length - 1) {
                        if (betStarsOptions[i + 1] > userStars) {
                            increaseBet.setEnabled(false);
                        }
                    }
                    if (betStarsOptions[i] > gameStars) {
                        gameStars = betStarsOptions[i];
                        gameStarsView.setText(formatBetStars(gameStars));
                        break;
                    }
                }
                // At the top option there is nothing left to raise to.
                if (betStarsOptions[betStarsOptions.length - 1] == gameStars) {
                    v.setEnabled(false);
                }
            }
        });

        // Lowers the bet to the nearest option below it by scanning from the top. Increase is
        // re-enabled first, because after stepping down a higher option exists again.
        decreaseBet.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                increaseBet.setEnabled(true);
                for (int i = betStarsOptions.length - 1; i >= 0; i--) {
                    if (betStarsOptions[i] < gameStars) {
                        gameStars = betStarsOptions[i];
                        gameStarsView.setText(formatBetStars(gameStars));
                        break;
                    }
                }
                if (betStarsOptions[0] == gameStars) {
                    v.setEnabled(false);
                }
            }
        });

        final Spinner gameRulesSpinner = (Spinner) findViewById(R.id.gameRules);
        // The listener is registered before setSelection, so restoring the stored index also calls
        // onItemSelected and writes the same value back.
        gameRulesSpinner.setOnItemSelectedListener(this);
        // Any exception from restoring the stored rules index is ignored.
        try {
            gameRulesSpinner.setSelection(gameRules);
        } catch (Exception e) {

        }

        Button findOpponentButton = (Button) findViewById(R.id.ButtonFindOpponent);
        findOpponentButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clears the state left by an earlier search so that its replies do not withdraw
                // invites or count as a found opponent.
                deleteInvites = false;
                opponentFound = false;
                launchingActivity = true;
                progressDialog = LoadingDialog.showProgress(ActivityMultiplayerChangeBet.this, null,
                        getResources().getString(R.string.connecting), true, true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Drops any queued retry and stops the request in flight, so polling ends
                        // even if a reply is pending. A cancelled AsyncTask skips onPostExecute.
                        handler.removeCallbacks(findOpponentRunnable);
                        if (findOpponentTask != null) {
                            findOpponentTask.cancel(true);
                        }
                        // Withdraw the pending invites on the server when no opponent was found yet
                        if (!opponentFound) {
                            // The withdrawal reuses the search request with deleteInvites=1; the
                            // server's "deleted" reply schedules no retry, which is what ends the
                            // polling loop, unless a new search was asked for meanwhile.
                            deleteInvites = true;
                            handler.post(findOpponentRunnable);
                        }
                    }
                });

                // The first search is posted at once; later rounds are posted by
                // handleInviteResponse.
                handler.post(findOpponentRunnable);
            }
        });

        Button confirmBetButton = (Button) findViewById(R.id.ButtonConfirmBet);
        confirmBetButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmBet();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.ButtonConfirmBetCancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout popup = (LinearLayout) findViewById(R.id.popup);
        applyTypeface(popup);
    }

    /**
     * The spinner position is used directly as the rules code sent to the server.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        gameRules = position;
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only one confirm request can run at a time; taps while one is pending are ignored.
     */
    public void confirmBet() {
        if (confirmBetTask == null || confirmBetTask.getStatus() == AsyncTask.Status.FINISHED || confirmBetTask.isCancelled()) {
            confirmBetTask = new ConfirmBetTask();
            confirmBetTask.execute();
        }
    }

    /**
     * Starts a new opponent search request unless one is still running.
     */
    Runnable findOpponentRunnable = new Runnable() {
        @Override
        public void run() {
            // A cancelled task counts as done, so the withdrawal posted from the cancel listener
            // can start right after the search task is cancelled.
            if (findOpponentTask == null || findOpponentTask.getStatus() == AsyncTask.Status.FINISHED || findOpponentTask.isCancelled()) {
                findOpponentTask = new FindOpponentTask();
                findOpponentTask.execute();
            }
        }
    };

    /**
     * Runs one invite_all round trip off the UI thread. Its reply, read on the UI thread, decides
     * whether to poll again, close the screen, or return a matched game.
     */
    private class FindOpponentTask extends AsyncTask<Object, Integer, Boolean> {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Boolean doInBackground(Object... params) {
            return sendInviteRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleInviteResponse(result);
        }

        protected void handleInviteResponse(Boolean succeeded) {
            // This is false only when the body was null and no error text was set. An unexpected
            // exception leaves response as "" with no error, so the reply goes through the JSON
            // branch, fails to parse and is retried.
            if (response != null || !errorMessage.equals("")) {
                if (errorMessage.equals("")) {

                    // The chosen bet and rules are kept whenever the server answered, before the
                    // reply is interpreted.
                    preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_stars", gameStars).apply();
                    preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_rules", gameRules).apply();

                    // Both player_not_found and force_logout close the screen without setting a
                    // result.
                    if (response.equals("player_not_found")) {
                        finish();
                    } else if (response.equals("force_logout")) {
                        finish();
                    } else if (response.equals("deleted")) {
                        // A tap on find while the withdrawal ran was skipped by the guard: search now.
                        if (!deleteInvites) {
                            handler.post(findOpponentRunnable);
                        }
                    } else {
                        // Any other reply is read as JSON with COUNT, the number of matching
                        // players, and INVITE, which is either the text "false" or a nested invite
                        // object.
                        String inviteJson = null;

                        try {
                            JSONObject jo = new JSONObject(response);
                            inviteJson = jo.getString("INVITE");
                            int sentInvitesCount = Integer.parseInt(jo.getString("COUNT"));

                            // With no matches the "waiting for response" line is left out of the
                            // message.
                            if (sentInvitesCount == 0) {
                                progressDialog.setMessage(getString(R.string.matchingPlayersFound) + ": " + sentInvitesCount);
                            } else {
                                progressDialog.setMessage(getString(R.string.matchingPlayersFound) + ": " + sentInvitesCount + "\n" + getString(R.string.waitingForResponse));
                            }
                        } catch (JSONException e) {
                        }

                        // If INVITE is missing or the JSON is unreadable, inviteJson stays null
                        // and this counts as no invite, so polling continues.
                        if (inviteJson != null && !inviteJson.equals("false")) {
                            try {
                                JSONObject invite = new JSONObject(inviteJson);

                                // The invite's stake and rules become the game settings, replacing
                                // the locally chosen ones.
                                opponentUsername = invite.getString("USERNAME");
                                multiplayerGameStars = Integer.parseInt(invite.getString("GAME_STARS"));
                                multiplayerGameRules = Integer.parseInt(invite.getString("GAME_RULES"));
                                // A missing or unreadable INVITE_FOUND counts as false.
                                boolean inviteFound = false;
                                try {
                                    if (invite.getString("INVITE_FOUND").equals("1")) {
                                        inviteFound = true;
                                    }
                                } catch (Exception e) {
                                }
                                // With INVITE_FOUND set to "1", the invite is kept as
                                // lastProfilePlayer and inviteFromPlayer. Otherwise this player is
                                // flagged as the inviter and the invite goes to profilePlayer and
                                // inviteUserJson.
                                if (inviteFound) {
                                    lastProfilePlayer = new PlayerInfo(invite);
                                    inviteFromPlayer = invite.toString();
                                } else {
                                    multiplayerInviter = true;
                                    profilePlayer = new PlayerInfo(invite);
                                    opponentInviteUsername = profilePlayer.username;
                                    inviteUserJson = invite.toString();
                                }
                            } catch (JSONException e) {
                            }

                            // When the invite has no readable USERNAME, opponentUsername keeps its
                            // earlier value.
                            if (opponentUsername != null) {
                                opponentFound = true;
                                progressDialog.setMessage(getString(R.string.foundOpponent) + ": " + opponentUsername + "\n" + getString(R.string.columnGameStars) + ": " + formatGameStars(
                                        String.valueOf(multiplayerGameStars), true) + "\n" + getString(R.string.columnGameType) + ": " + formatGameRules(
                                        String.valueOf(multiplayerGameRules)));

                                // Runs 1.5 s later so the found-opponent message stays on screen
                                // before the activity closes.
                                Runnable r = new Runnable() {
                                    public void run() {
                                        try {
                                            // Any failure when dismissing is ignored so the result
                                            // is still delivered.
                                            progressDialog.dismiss();
                                        } catch (Exception e) {

                                        }

                                        // Only one of inviteUserJson and inviteFromPlayer was
                                        // filled from this reply; the other extra carries whatever
                                        // that shared field already held.
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra("MULTIPLAYER_TO_PLAYER_USERNAME", opponentUsername);
                                        resultIntent.putExtra("MULTIPLAYER_INVITE_USER_JSON", inviteUserJson);
                                        resultIntent.putExtra("MULTIPLAYER_FROM_PLAYER_PROFILE", inviteFromPlayer);
                                        resultIntent.putExtra("MULTIPLAYER_GAME_RULES", multiplayerGameRules);
                                        resultIntent.putExtra("MULTIPLAYER_GAME_STARS", multiplayerGameStars);
                                        setResult(RESULT_OK, resultIntent);

                                        // Passes the server's stake, which can differ from the
                                        // locally chosen gameStars, to deductStars.
                                        deductStars(multiplayerGameStars);

                                        finish();
                                    }
                                };

                                handler.postDelayed(r, 1500);

                            }
                        } else {
                            // No invite yet, so poll again after retryDelay.
                            handler.postDelayed(findOpponentRunnable, retryDelay);
                        }
                    }
                } else {
                    // Network and HTTP errors are shown and retried on the same delay, so the
                    // search keeps going until the dialog is cancelled.
                    showToast(getApplicationContext(), errorMessage, false);
                    handler.postDelayed(findOpponentRunnable, retryDelay);
                }
            }
        }

        /**
         * Posts the player's credentials, star balance, bet and rules to invite_all and leaves the
         * body in response or a message in errorMessage.
         */
        protected Boolean sendInviteRequest(Object... params) {
            Boolean succeeded = false;
            try {
                @SuppressWarnings("rawtypes")
                Vector<NameValuePair> vars = new Vector();
                vars.add(new BasicNameValuePair("username", username));
                // The hash is derived from the username by encryptText, so the server can check
                // the pair.
                vars.add(new BasicNameValuePair("hash", encryptText(username)));
                vars.add(new BasicNameValuePair("stars", String.valueOf(userStars)));
                vars.add(new BasicNameValuePair("game_stars", String.valueOf(gameStars)));
                vars.add(new BasicNameValuePair("game_rules", String.valueOf(gameRules)));

                if (deleteInvites) {
                    vars.add(new BasicNameValuePair("deleteInvites", "1"));
                }

                String url = getResources().getString(R.string.server_url) + "invite_all";

                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));
                String authorizationString = "Basic "
                        + Base64.encodeToString(("YOUR_API_USER" + ":" + "YOUR_API_PASSWORD").getBytes(), Base64.NO_WRAP);
                request.setHeader("Authorization", authorizationString);
                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts come from string resources parsed as milliseconds; a resource that
                // is not a number is swallowed by the generic catch.
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                HttpRequestHelper.configureClient(client, request);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as text and throws HttpResponseException,
                // an IOException, for a status of 300 or above, so server errors end up as
                // errorUnableToConnect.
                response = client.execute(request, responseHandler);
                client.getConnectionManager().shutdown();

                // The handler returns null when the reply has no entity.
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

    /**
     * Saves the chosen bet and rules on the server without looking for an opponent. Only an "ok"
     * reply stores them locally and closes the screen.
     */
    private class ConfirmBetTask extends AsyncTask<Object, Integer, Boolean> {
        protected String response = "";
        protected String errorMessage = "";

        @Override
        protected Boolean doInBackground(Object... params) {
            return sendConfirmRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleConfirmResponse(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request and replaces progressDialog, which the find
            // flow also uses.
            progressDialog = LoadingDialog.showProgress(ActivityMultiplayerChangeBet.this, null, getResources().getString(R.string.connecting), true, true);
        }

        protected void handleConfirmResponse(Boolean succeeded) {
            // Any reply other than "ok" closes the dialog silently and leaves the screen open.
            if (response != null || !errorMessage.equals("")) {
                progressDialog.dismiss();
                if (errorMessage.equals("")) {
                    if (response.equals("ok")) {
                        preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_stars", gameStars).apply();
                        preferences.edit().putInt("com.valtalio.SmartDots.multiplayer_game_rules", gameRules).apply();
                        showToast(getApplicationContext(), getString(R.string.newBetSaved), false);
                        finish();
                    }
                } else {
                    showToast(getApplicationContext(), errorMessage, false);
                }
            }
        }

        /**
         * Same request setup as the invite request, but without the star balance or the
         * deleteInvites flag, sent to confirm_bet.
         */
        protected Boolean sendConfirmRequest(Object... params) {
            Boolean succeeded = false;
            try {
                @SuppressWarnings("rawtypes")
                Vector<NameValuePair> vars = new Vector();
                vars.add(new BasicNameValuePair("username", username));
                vars.add(new BasicNameValuePair("hash", encryptText(username)));
                vars.add(new BasicNameValuePair("game_stars", String.valueOf(gameStars)));
                vars.add(new BasicNameValuePair("game_rules", String.valueOf(gameRules)));

                String url = getResources().getString(R.string.server_url) + "confirm_bet";
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(vars));
                String authorizationString = "Basic "
                        + Base64.encodeToString(("YOUR_API_USER" + ":" + "YOUR_API_PASSWORD").getBytes(), Base64.NO_WRAP);
                request.setHeader("Authorization", authorizationString);
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
                HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);

                HttpRequestHelper.configureClient(client, request);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // An HTTP error status throws HttpResponseException and is reported as
                // errorUnableToConnect; a reply without a body leaves response null.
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
}
